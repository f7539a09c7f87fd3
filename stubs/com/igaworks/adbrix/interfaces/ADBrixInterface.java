/*
 * Stand-in for IGAWorks' adbrix interface types: the cohort variables.
 */
package com.igaworks.adbrix.interfaces;

public interface ADBrixInterface
{
	enum CohortVariable
	{
		COHORT_1,
		COHORT_2,
		COHORT_3
	}
}
