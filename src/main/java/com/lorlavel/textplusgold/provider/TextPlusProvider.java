/*
 * Content provider with no code of its own; all behavior is inherited from BaseTextPlusProvider.
 */
package com.lorlavel.textplusgold.provider;

import com.lorlavel.tplib.provider.BaseTextPlusProvider;

public class TextPlusProvider extends BaseTextPlusProvider {

}
