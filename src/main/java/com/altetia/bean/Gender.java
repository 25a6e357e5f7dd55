package com.altetia.bean;

import android.content.Context;

import com.altetia.R;

import java.util.ArrayList;

/**
 * One gender choice: the code stored in the profile, a second code accepted for it, and the name
 * shown.
 */
public class Gender {
	private String prefix = "";
	private String prefix2 = "";
	private String name = "";

	private Gender(String prefix, String prefix2, String name) {
		this.prefix = prefix;
		this.prefix2 = prefix2;
		this.name = name;
	}

	public String getPrefix() {
		return this.prefix;
	}

	public String getPrefix2() {
		return this.prefix2;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Male, female and "don't know", in this order; the names are read from the context's
	 * resources on every call.
	 */
	public static ArrayList<Gender> getList(Context context) {
		ArrayList<Gender> list = new ArrayList<Gender>();
		list.add(new Gender("M", "male", context.getString(R.string.male)));
		list.add(new Gender("F", "female", context.getString(R.string.female)));
		list.add(new Gender("", "", context.getString(R.string.dontknow)));
		return list;
	}
}
