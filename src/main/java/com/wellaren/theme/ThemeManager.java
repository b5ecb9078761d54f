package com.wellaren.theme;

import android.content.res.Resources;

import com.email.all.in.R;

public class ThemeManager {
	public final Theme theme = new Theme();

	public ThemeManager(Resources res) {
		theme.PrimaryBgColor = res.getString(R.string.theme_primary_bg_color);
		theme.ActionBarBgColor = res.getString(R.string.theme_action_bar_bg_color);
	}

	public static class Theme {
		/** "DARK" for the dark layouts, anything else for the light ones. */
		public String PrimaryBgColor;
		/** "#RRGGBB" */
		public String ActionBarBgColor;
	}
}
