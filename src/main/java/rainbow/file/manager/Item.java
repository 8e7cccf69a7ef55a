/*
 * Holds one list row: name, size in bytes, display text for the size column, a percentage, date,
 * path, selection flag and the image key the adapters use to choose an icon.
 */
package rainbow.file.manager;

import java.util.Comparator;

public class Item implements Comparator<Item>, Comparable<Item> {

	private String name;
	private double size;
	private String data;
	private double persent;
	private String date;
	private String path;
	private Boolean selected;
	private String image;

	Item() {

	}

    public Item(String n, double si, String d,double p,String dt, String pa, String im, boolean sel) {
		name = n;
		size = si;
		data = d;
		persent = p;
		date = dt;
		path = pa;
		image = im;
		selected = sel;
	}

	public String getName() {
		return name;
	}
	
	public double getSizeInByte() {
		return size;
	}

	public String getData() {
		return data;
	}
	
	public double getPersent() {
		return persent;
	}

	public String getDate() {
		return date;
	}

	public String getPath() {
		return path;
	}
	
	public String getImage() {
		return image;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean b) {
		selected = b;
	}

	/**
	 * Compares names ignoring case, and throws IllegalArgumentException when this item's name is
	 * null.
	 */
	@Override
	public int compareTo(Item o) {
		if (this.name != null) {
			return this.name.toLowerCase().compareTo(o.getName().toLowerCase());
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Sorts by ascending size, and equal sizes fall back to reversed name order. For two 10-byte
	 * items named "b" and "a", compareTo is positive, so "b" comes first. A NaN size matches no
	 * branch and gives 0.
	 */
	@Override
    public int compare(Item o1, Item o2)
    {
	    int rez = 0;
		if (o1.size < o2.size) {
			rez = -1;
		}
		else if (o1.size > o2.size) {
			rez = 1;
		}
		else if (o1.size == o2.size) {
			int a = o1.compareTo(o2);
				if (a >= 1) {
					rez = -1;
				}
				else if (a <= -1) {
					rez = 1;
				}
				else if (a == 0) {
					rez = 0;
				}
		}
	    return rez;
	}
}
