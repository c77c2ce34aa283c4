/*
 * Holds a result flag, a message of any type and a numeric code, and is Serializable.
 */
package m.bisi.http

import java.io.Serializable

class ResponseMessageModel(var result: Boolean, var message: Any, var code: Int): Serializable
