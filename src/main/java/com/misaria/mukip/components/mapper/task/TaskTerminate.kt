package com.misaria.mukip.components.mapper.task

/**
 * Thrown by PauseFlag.checkTerminate when terminate is set; PooledThread catches it to end that
 * worker.
 */
class TaskTerminate: Throwable()
