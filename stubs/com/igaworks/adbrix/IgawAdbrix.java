/*
 * Stand-in for IGAWorks' adbrix: each event kept in memory as "kind:key", and each cohort
 * variable's value, where a test can read them.
 */
package com.igaworks.adbrix;

import com.igaworks.adbrix.interfaces.ADBrixInterface;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class IgawAdbrix
{
	public static final List<String> events = new ArrayList<String>();
	public static final Map<ADBrixInterface.CohortVariable, String> cohorts =
			new EnumMap<ADBrixInterface.CohortVariable, String>(ADBrixInterface.CohortVariable.class);

	public static void firstTimeExperience(String name)
	{
		events.add("firstTimeExperience:" + name);
	}

	public static void retention(String name)
	{
		events.add("retention:" + name);
	}

	public static void buy(String name)
	{
		events.add("buy:" + name);
	}

	public static void setCustomCohort(ADBrixInterface.CohortVariable variable, String value)
	{
		cohorts.put(variable, value);
	}
}
