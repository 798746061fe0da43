/*
 * Handles an incoming intent URI without showing any UI. For type "pay" with a "result" query
 * parameter, it passes the result to AppModule.notifyPurchase. The activity then finishes in every
 * case.
 */
package com.tordarel.s5proxy

import android.app.Activity
import android.os.Bundle
import android.util.Log

import com.tordarel.react.AppModule

class MessageActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    Log.i("tordarel", "resume")

    val uri = intent.getData()
    if (uri !== null) {
      val type = uri.getQueryParameter("type");
      Log.i("tordarel", "type ${type}")
      if (type !== null) {
        if (type == "pay") {
          val result = uri.getQueryParameter("result");

          if (result === null) {
            this.finish();
            return;
          }
          this.notifyPurchase(result);
        }
      }
    }

    this.finish();
  }

  private fun notifyPurchase(result: String) {
    AppModule.notifyPurchase(result);
  }
}
