// Stand-in for Expo's Promise (expo-modules-core), which needs the React Native runtime: the JS side
// gets what a function resolves or rejects through it.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
