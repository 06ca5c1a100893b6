/*
 * Runtime exception whose message is the given model in square brackets.
 */
package ru.brinetia.intercom.controllers.api.http._root

class UnsupportedModelException(model: String) : RuntimeException("[$model]")
