/*
 * Native function that shares a message with a title and picture URL through the jp Service and
 * dispatches the dismiss id, without payload, when the share screen closes. Arguments must come in
 * the order message, title, picture URL, dismiss id. The three strings are passed on unchanged.
 */
package com.ralnevan.air.extension.social.jp;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.ralnevan.air.extension.ArgsParser;
import com.ralnevan.air.extension.Dispatcher;
import com.ralnevan.android.social.jp.Service;

public class Service_shareMessage implements FREFunction {

  @Override
  public FREObject call(final FREContext context, FREObject[] args) {
    try {
      ArgsParser parser = new ArgsParser(args);

      String message = parser.nextString();
      String title = parser.nextString();
      String pictureUrl = parser.nextString();
      final String onDismissId = parser.nextString();
      parser.finish();

      Service.OnShareMessageComplete cb = new Service.OnShareMessageComplete() {
        @Override
        public void onDismiss() {
          Dispatcher.dispatch(context, onDismissId);
        }
      };

      Service.shareMessage(message, title, pictureUrl, cb);
    } catch (Exception e) {
      Dispatcher.exception(context, e);
    }

    return null;
  }

}
