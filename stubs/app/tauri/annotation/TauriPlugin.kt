// Stand-in for the Tauri Android library's annotations, which the runtime reads to find plugins,
// their commands and their argument classes.
package app.tauri.annotation

@Target(AnnotationTarget.CLASS)
annotation class TauriPlugin

@Target(AnnotationTarget.FUNCTION)
annotation class Command

@Target(AnnotationTarget.CLASS)
annotation class InvokeArg
