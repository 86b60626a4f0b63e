// Stand-in for the Tauri Android library's Invoke: one call of a plugin command from the page.
// It carries the call's JSON args and keeps the answer the command gave: "resolve",
// "resolve <JSON>" or "reject <message>".
package app.tauri.plugin

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

class Invoke(private val args: String) {
  /**
   * Only records the answer; Tauri's Invoke sends it back to the page.
   */
  var answer: String? = null
    private set

  fun <T> parseArgs(cls: Class<T>): T = mapper.readValue(args, cls)

  fun resolve() {
    answer = "resolve"
  }

  fun resolveObject(obj: Any) {
    answer = "resolve " + mapper.writeValueAsString(obj)
  }

  fun reject(message: String?) {
    answer = "reject $message"
  }

  companion object {
    private val mapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
  }
}
