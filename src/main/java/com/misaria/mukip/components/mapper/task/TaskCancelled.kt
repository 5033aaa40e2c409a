package com.misaria.mukip.components.mapper.task

/**
 * Carries no data, and since it extends Throwable rather than Exception, catch (e: Exception)
 * skips it.
 */
class TaskCancelled : Throwable()
