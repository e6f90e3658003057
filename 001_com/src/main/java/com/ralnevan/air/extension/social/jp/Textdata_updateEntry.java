/*
 * Native function that writes one textdata entry under a box and key through the jp Textdata API.
 * Arguments are read as box, key, entry, success id and error id. Success dispatches the success
 * id with no payload. An error reported by the API is dispatched under the error id, and
 * exceptions while parsing or starting the update go to Dispatcher.exception.
 */
package com.ralnevan.air.extension.social.jp;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.ralnevan.air.extension.ArgsParser;
import com.ralnevan.air.extension.Dispatcher;
import com.ralnevan.android.social.jp.Textdata;

public class Textdata_updateEntry implements FREFunction {

  @Override
  public FREObject call(final FREContext context, FREObject[] args) {
    try {
      ArgsParser parser = new ArgsParser(args);

      String box = parser.nextString();
      String key = parser.nextString();
      Textdata.TextdataEntry entry = parser.nextJpTextdataEntry();
      final String onSuccessId = parser.nextString();
      final String onErrorId = parser.nextString();

      parser.finish();

      Textdata.OnUpdateEntryComplete cb = new Textdata.OnUpdateEntryComplete() {

        @Override
        public void onSuccess() {
          Dispatcher.dispatch(context, onSuccessId);
        }

        @Override
        public void onError(com.ralnevan.android.Error error) {
          Dispatcher.dispatch(context, onErrorId, error);
        }
      };

      Textdata.updateEntry(box, key, entry, cb);
    } catch (Exception e) {
      Dispatcher.exception(context, e);
    }

    return null;
  }

}
