/*
 * Subclasses CompatActivity and overrides only titleText, returning a fixed Chinese title about
 * setting the target app's domain name.
 */
package com.wp.ui.setting;

import com.wp.compat.CompatActivity;

public class SetWPDomainNameActivity extends CompatActivity {

    @Override
    protected String titleText() {
        return "设置目标应用域名";
    }
}
