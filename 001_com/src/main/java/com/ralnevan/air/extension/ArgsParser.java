/*
 * Reads arguments in order: every typed reader goes through next, which advances the shared index
 * by one, so the reading order must match the call order. finish is called last to reject extra
 * arguments. The composite readers build on nextString or on the raw object: enums are read by
 * constant name, PagingOption and text data entries from JSON strings, and lists from an FREArray.
 */
package com.ralnevan.air.extension;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.Leaderboard;
import com.ralnevan.android.social.jp.Service;
import com.ralnevan.android.social.jp.Textdata;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a function's arguments in order. A missing, unread or mistyped argument throws. An enum
 * travels as its constant name, a list as an Array (fields: an Array of constant names), a paging
 * option ({start, count}) and a text data entry as a JSON string.
 */
public class ArgsParser {
	private final FREObject[] args;
	private int index;

	public ArgsParser(FREObject[] args) {
		this.args = args;
	}

	public String nextString() throws FRETypeMismatchException, FREWrongThreadException {
		return next().getAsString();
	}

	public double nextDouble() throws FRETypeMismatchException, FREWrongThreadException {
		return next().getAsDouble();
	}

	public Ralnevan.TargetUserGrade nextTargetUserGrade() throws FRETypeMismatchException, FREWrongThreadException {
		// valueOf throws IllegalArgumentException for a name that matches no constant, and the
		// argument has already been consumed by then.
		return Ralnevan.TargetUserGrade.valueOf(nextString());
	}

	public Service.DocumentType nextJpDocumentType() throws FRETypeMismatchException, FREWrongThreadException {
		return Service.DocumentType.valueOf(nextString());
	}

	public PagingOption nextPagingOption() throws FRETypeMismatchException, FREWrongThreadException, JSONException {
		JSONObject json = new JSONObject(nextString());
		PagingOption paging = new PagingOption();
		// getInt throws JSONException when a key is missing. Example: "{\"start\":1,\"count\":20}"
		// gives start 1 and count 20.
		paging.start = json.getInt("start");
		paging.count = json.getInt("count");
		return paging;
	}

	public Textdata.TextdataEntry nextJpTextdataEntry() throws FRETypeMismatchException, FREWrongThreadException, JSONException {
		return Textdata.TextdataEntry.createFromJson(new JSONObject(nextString()));
	}

	public ArrayList<String> nextStringArrayList() throws FRETypeMismatchException, FREWrongThreadException {
		// The cast throws ClassCastException when the argument is not an ActionScript Array.
		FREArray array = (FREArray) next();
		ArrayList<String> list = new ArrayList<String>();
		// getLength returns a long, which is why the counter is a long; an empty Array gives an
		// empty list.
		for (long i = 0; i < array.getLength(); i++) {
			list.add(array.getObjectAt(i).getAsString());
		}
		return list;
	}

	public User.Field[] nextUserFields() throws FRETypeMismatchException, FREWrongThreadException {
		return nextEnums(User.Field.class).toArray(new User.Field[0]);
	}

	public Leaderboard.Field[] nextLeaderFields() throws FRETypeMismatchException, FREWrongThreadException {
		return nextEnums(Leaderboard.Field.class).toArray(new Leaderboard.Field[0]);
	}

	public void finish() {
		if (index != args.length) {
			throw new IllegalArgumentException((args.length - index) + " unread arguments");
		}
	}

	private <E extends Enum<E>> ArrayList<E> nextEnums(Class<E> type) throws FRETypeMismatchException, FREWrongThreadException {
		ArrayList<E> list = new ArrayList<E>();
		for (String name : nextStringArrayList()) {
			// Each name must match a constant exactly; a single bad name throws and discards the
			// whole list.
			list.add(Enum.valueOf(type, name));
		}
		return list;
	}

	private FREObject next() {
		if (index >= args.length) {
			throw new IllegalArgumentException("missing argument " + index);
		}
		return args[index++];
	}

}
