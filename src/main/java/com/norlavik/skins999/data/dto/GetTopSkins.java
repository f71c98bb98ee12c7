/*
 * Gson target holding one skin id from the JSON key "id".
 */
package com.norlavik.skins999.data.dto;

import com.google.gson.annotations.SerializedName;

public class GetTopSkins {

    @SerializedName("id")
    public String id;
}
