package com.misaria.mukip.components.mapper.task

/**
 * Thrown by PauseFlag.checkTerminate once exit is set; PooledThread logs it and continues.
 */
class TaskExit: Throwable()
