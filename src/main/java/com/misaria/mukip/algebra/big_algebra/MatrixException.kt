/*
 * Declares an exception type for matrix errors that carries only a message string.
 */
package com.misaria.mukip.algebra.big_algebra

class MatrixException(msg: String) : Exception(msg)
