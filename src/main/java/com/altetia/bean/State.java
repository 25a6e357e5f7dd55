/*
 * Describes a state by id, prefix and name, and offers one shared list of ten placeholder states.
 * The list is built the first time getList runs and is returned on every call after that.
 */
package com.altetia.bean;

import java.util.ArrayList;

public class State {
	/**
	 * Shared by all callers and stays null until the first getList call fills it.
	 */
	protected static ArrayList<State> list = null;
	/**
	 * An id of -1 and empty strings mark a State whose setters have not been called yet.
	 */
	protected int id = -1;
	protected String prefix = "";
	protected String name = "";

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPrefix() {
		return this.prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public static ArrayList<State> getList() {
		// The list is built only while it is null, so later calls return the same object,
		// including any changes callers have made to it.
		if (list == null) {
			list = new ArrayList<State>();
			
			// Placeholder list of states
			State item0 = new State();
			// Each entry follows one pattern for n from 1 to 10: id n, name "State n", prefix
			// "Sn". Entries are added in order, so index 0 holds id 1 and index 9 holds id 10 with
			// prefix "S10".
			item0.setId(1);
			item0.setName("State 1");
			item0.setPrefix("S1");
			list.add(item0);
			
			State item1 = new State();
			item1.setId(2);
			item1.setName("State 2");
			item1.setPrefix("S2");
			list.add(item1);
			
			State item2 = new State();
			item2.setId(3);
			item2.setName("State 3");
			item2.setPrefix("S3");
			list.add(item2);
			
			State item3 = new State();
			item3.setId(4);
			item3.setName("State 4");
			item3.setPrefix("S4");
			list.add(item3);
			
			State item4 = new State();
			item4.setId(5);
			item4.setName("State 5");
			item4.setPrefix("S5");
			list.add(item4);
			
			State item5 = new State();
			item5.setId(6);
			item5.setName("State 6");
			item5.setPrefix("S6");
			list.add(item5);
			
			State item6 = new State();
			item6.setId(7);
			item6.setName("State 7");
			item6.setPrefix("S7");
			list.add(item6);
			
			State item7 = new State();
			item7.setId(8);
			item7.setName("State 8");
			item7.setPrefix("S8");
			list.add(item7);
			
			State item8 = new State();
			item8.setId(9);
			item8.setName("State 9");
			item8.setPrefix("S9");
			list.add(item8);
			
			State item9 = new State();
			item9.setId(10);
			item9.setName("State 10");
			item9.setPrefix("S10");
			list.add(item9);
		}
		return list;
	}
}
