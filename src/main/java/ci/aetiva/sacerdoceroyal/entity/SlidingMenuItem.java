/*
 * Immutable holder read by SlidingMenuAdapter; icon is a drawable resource id handed to
 * setImageResource.
 */
package ci.aetiva.sacerdoceroyal.entity;

/**
 * One row of the navigation drawer: a title, an icon and an optional subtitle.
 */
public class SlidingMenuItem {

	private String title;
	private int icon;
	private String subTitle;

	/**
	 * Leaves subTitle null, which the adapter takes as no subtitle and hides that line.
	 */
	public SlidingMenuItem(String title, int icon) {
		this.title = title;
		this.icon = icon;
	}

	public SlidingMenuItem(String title, int icon, String subTitle) {
		this(title, icon);
		this.subTitle = subTitle;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}

	public String getSubTitle() {
		return subTitle;
	}
}
