package com.misaria.mukip.algebra

// n...R: build a new list and return it; the inputs are left as they are.

fun <T> nAddR(list: List<T>, e: T): List<T> = list + e

fun <T> nAddAllR(a: List<T>, b: List<T>): List<T> = a + b

@JvmName("nAddAllRTo")
fun <T> List<T>.nAddAllR(b: List<T>): List<T> = this + b

fun <T> nAddMultiR(a: List<T>, b: Array<out T>): List<T> = a + b

/**
 * Returns a new list, so later changes to a do not show in the result.
 */
fun <T> nAddMultiR(a: List<T>): List<T> = a.toList()

@JvmName("nAddMultiRTo")
fun <T> List<T>.nAddMultiR(b: Array<out T>): List<T> = this + b

/**
 * The vararg and array overloads share one JVM signature, so each needs its own JvmName.
 */
@JvmName("nAddMultiRVararg")
fun <T> List<T>.nAddMultiR(vararg b: T): List<T> = this + b
