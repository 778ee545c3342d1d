/*
 * Subclasses CompatActivity and overrides only titleText, returning the fixed Chinese title for
 * settings.
 */
package com.wp.ui.setting;

import com.wp.compat.CompatActivity;

public class SettingsActivity extends CompatActivity {

    @Override
    protected String titleText() {
        return "设置";
    }
}
