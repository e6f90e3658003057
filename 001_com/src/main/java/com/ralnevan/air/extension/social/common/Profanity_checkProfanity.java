/*
 * Native function that asks the Profanity service whether a piece of text contains bad words and
 * reports the answer by callback id. Arguments are the text, the success id and the error id, in
 * that order. The success dispatch carries a one-element array holding the boolean result. Service
 * errors go to the error id, and exceptions raised here or in the success handler go to
 * Dispatcher.exception.
 */
package com.ralnevan.air.extension.social.common;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.ralnevan.air.extension.ArgsParser;
import com.ralnevan.air.extension.Dispatcher;
import com.ralnevan.android.social.common.Profanity;

import org.json.JSONArray;

public class Profanity_checkProfanity implements FREFunction {

    @Override
    public FREObject call(final FREContext context, FREObject[] args) {
        try {
            ArgsParser parser = new ArgsParser(args);

            String text = parser.nextString();
            final String onSuccessId = parser.nextString();
            final String onErrorId = parser.nextString();

            parser.finish();

            Profanity.OnCheckProfanityComplete cb = new Profanity.OnCheckProfanityComplete() {
                @Override
                public void onSuccess(boolean containsBadWords) {
                    try {
                        JSONArray args = new JSONArray();
                        // The boolean is put as is, so the receiver gets true or false at index 0
                        // rather than an object.
                        args.put(containsBadWords);
                        Dispatcher.dispatch(context, onSuccessId, args);
                    } catch (Exception e) {
                        Dispatcher.exception(context, e);
                    }
                }

                @Override
                public void onError(com.ralnevan.android.Error error) {
                    Dispatcher.dispatch(context, onErrorId, error);
                }
            };

            Profanity.checkProfanity(text, cb);
        } catch (Exception e) {
            Dispatcher.exception(context, e);
        }

        return null;
    }

}
