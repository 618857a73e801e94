/*
 * Holds a name and two string lists, and gives instances value equality and a matching hash over
 * all three fields, each compared null-safely.
 */
package org.brarimex.foundation3.qamodel;

import java.util.List;
import java.util.Objects;

public class QAModel
{
	private String name;

	private List<String> grades;

	private List<String> scores;

	public QAModel()
	{
	}

	/**
	 * Stores the given list references, so later changes made through the caller's lists show in
	 * this model.
	 */
	public QAModel(String name, List<String> grades, List<String> scores)
	{
		this.name = name;
		this.grades = grades;
		this.scores = scores;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public List<String> getGrades()
	{
		return grades;
	}

	public void setGrades(List<String> grades)
	{
		this.grades = grades;
	}

	public List<String> getScores()
	{
		return scores;
	}

	public void setScores(List<String> scores)
	{
		this.scores = scores;
	}

	/**
	 * Two models are equal only when each field is null in both or equal by its own equals; for
	 * the lists that means the same elements in the same order.
	 */
	@Override
	public boolean equals(Object other)
	{
		if (other == null || !(other instanceof QAModel))
		{
			return false;
		}

		QAModel that = (QAModel) other;

		if (this.name != null)
		{
			if (!this.name.equals(that.name))
			{
				return false;
			}
		}
		else if (that.name != null)
		{
			return false;
		}

		if (this.grades != null)
		{
			if (!this.grades.equals(that.grades))
			{
				return false;
			}
		}
		else if (that.grades != null)
		{
			return false;
		}

		if (this.scores != null)
		{
			if (!this.scores.equals(that.scores))
			{
				return false;
			}
		}
		else if (that.scores != null)
		{
			return false;
		}

		return true;
	}

	/**
	 * Hashes the same three fields that equals compares, so equal models give equal hashes.
	 */
	@Override
	public int hashCode()
	{
		return Objects.hash(name, grades, scores);
	}
}
