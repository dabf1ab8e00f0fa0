// Stand-in for Expo's OnActivityResultPayload: an activity result handed on to the modules.
package expo.modules.kotlin.events

import android.content.Intent

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)
