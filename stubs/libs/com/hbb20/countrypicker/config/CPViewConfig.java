/* Stand-in for the android-country-picker library (see ../models/CPCountry.kt): what the picker view shows. */
package com.hbb20.countrypicker.config;

import com.hbb20.countrypicker.models.CPCountry;
import kotlin.jvm.functions.Function1;

public class CPViewConfig {
    private Function1<CPCountry, String> viewTextGenerator = country -> country.getName();

    public Function1<CPCountry, String> getViewTextGenerator() { return viewTextGenerator; }
    public void setViewTextGenerator(Function1<CPCountry, String> generator) { viewTextGenerator = generator; }
}
