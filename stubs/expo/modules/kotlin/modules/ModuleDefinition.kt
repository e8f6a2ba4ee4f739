// Stand-in for the Expo host's module definition: the module's name and its functions, each called
// by name with JavaScript values (JSON here). A JSON object becomes a Record through its @Field
// properties, and a JSON number the Int that a function takes.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import org.json.JSONObject

class ModuleDefinition(body: ModuleDefinition.() -> Unit) {
  var name = ""
    private set
  private val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

  init {
    body()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun Function(name: String, body: () -> Any?) {
    addFunction(name) { _, promise -> promise.resolve(body()) }
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    addFunction(name) { _, promise -> body(promise) }
  }

  inline fun <reified T : Any> AsyncFunction(name: String, noinline body: (T, Promise) -> Unit) {
    val type = T::class.javaObjectType
    addFunction(name) { args, promise -> body(type.cast(convert(args.firstOrNull(), type)), promise) }
  }

  fun addFunction(name: String, function: (List<Any?>, Promise) -> Unit) {
    functions[name] = function
  }

  /** Calls the function [name] as JavaScript does; a conversion error is thrown to the caller. */
  fun call(name: String, args: List<Any?>, promise: Promise) {
    val function = functions[name] ?: throw IllegalArgumentException("No function $name in ${this.name}")
    function(args, promise)
  }

  /**
   * Only Records and Int are converted; every other value passes through as is, whereas Expo
   * converts many more types.
   */
  fun convert(value: Any?, type: Class<*>): Any? = when {
    value == null || value == JSONObject.NULL -> null
    Record::class.java.isAssignableFrom(type) -> toRecord(value as JSONObject, type)
    type == Int::class.javaObjectType -> (value as Number).toInt()
    else -> value
  }

  private fun toRecord(json: JSONObject, type: Class<*>): Any {
    val record = type.getDeclaredConstructor().newInstance()
    for (field in type.declaredFields) {
      // Absent keys keep the no-argument constructor's value; unannotated properties are never
      // set.
      if (field.isAnnotationPresent(Field::class.java) && json.has(field.name)) {
        field.isAccessible = true
        field.set(record, convert(json.get(field.name), field.type))
      }
    }
    return record
  }
}
