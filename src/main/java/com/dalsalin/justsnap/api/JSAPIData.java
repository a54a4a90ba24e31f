/*
 * Generic holder that Gson fills from a response's "data" list.
 */
package com.dalsalin.justsnap.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class JSAPIData<T> {
    @Expose
    @SerializedName("data")
    public List<T> data;
}
