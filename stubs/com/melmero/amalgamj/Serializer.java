// Small replacement of the maker's chain library (com.melmero.amalgamj), written from the app's callers.
package com.melmero.amalgamj;

import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.Instant;

/*
 * JSON forms read (and written) by getBuilder():
 *   Asset:        a string "<amount with the symbol's decimals> <SYMBOL>", e.g. "12.345 AML", "0.000 ABD", "1.000000 VESTS"
 *   TimePointSec: an ISO-8601 UTC string, e.g. "2024-05-01T12:00:00Z" (written with the Z; read with or without it)
 *   Account:      {"balance": Asset, "abd_balance": Asset, "vesting_shares": Asset,
 *                  "delegated_vesting_shares": Asset, "received_vesting_shares": Asset}
 *   DynamicGlobalProperties: {"total_vesting_fund": "<n> AML", "total_vesting_shares": "<n> VESTS"}
 *   AppliedOperation: {"timestamp": TimePointSec, "op": ["<operation name>", {fields}]}
 */
public final class Serializer {
    private Serializer() {
    }

    public static GsonBuilder getBuilder() {
        return new GsonBuilder()
                .registerTypeAdapter(Asset.class, new TypeAdapter<Asset>() {
                    @Override
                    public void write(JsonWriter out, Asset value) throws IOException {
                        out.value(value.toString());
                    }

                    @Override
                    public Asset read(JsonReader in) throws IOException {
                        return Asset.fromString(in.nextString());
                    }
                }.nullSafe())
                .registerTypeAdapter(TimePointSec.class, new TypeAdapter<TimePointSec>() {
                    @Override
                    public void write(JsonWriter out, TimePointSec value) throws IOException {
                        out.value(Instant.ofEpochSecond(value.value).toString());
                    }

                    @Override
                    public TimePointSec read(JsonReader in) throws IOException {
                        String text = in.nextString();
                        return new TimePointSec((int) Instant.parse(text.endsWith("Z") ? text : text + "Z").getEpochSecond());
                    }
                }.nullSafe());
    }
}
