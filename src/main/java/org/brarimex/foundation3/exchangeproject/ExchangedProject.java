package org.brarimex.foundation3.exchangeproject;

import java.util.ArrayList;
import java.util.List;

import org.brarimex.foundation3.exchangeproject.items.ExchangeableItem;

/**
 * The project handed over in an archive's content.xml: its name and its items.
 */
public class ExchangedProject
{
	private List<ExchangeableItem> _items = new ArrayList<ExchangeableItem>();

	private String _projectName;

	/**
	 * The live list; items of types this build does not know are read as NonSupportedType.
	 */
	public List<ExchangeableItem> getItems()
	{
		return _items;
	}

	public String getProjectName()
	{
		return _projectName;
	}

	public void setProjectName(String projectName)
	{
		_projectName = projectName;
	}
}
