/*
 * Native function that opens a document of the requested type through the jp Service and
 * dispatches the dismiss id, without payload, when the dialog closes. The first argument is read
 * by nextJpDocumentType as a Service.DocumentType, and the second is the dismiss id. Any exception
 * from parsing or opening goes to Dispatcher.exception.
 */
package com.ralnevan.air.extension.social.jp;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.ralnevan.air.extension.ArgsParser;
import com.ralnevan.air.extension.Dispatcher;
import com.ralnevan.android.social.jp.Service;

public class Service_openDocument implements FREFunction {

  @Override
  public FREObject call(final FREContext context, FREObject[] args) {
    try {
      ArgsParser parser = new ArgsParser(args);

      Service.DocumentType docType = parser.nextJpDocumentType();
      final String onDissmissId = parser.nextString();
      parser.finish();

      Service.OnDialogComplete cb = new Service.OnDialogComplete() {
        @Override
        public void onDismiss() {
          Dispatcher.dispatch(context, onDissmissId);
        }
      };

      Service.openDocument(docType, cb);
    } catch (Exception e) {
      Dispatcher.exception(context, e);
    }

    return null;
  }

}
