// Small replacement of the maker's chain library (com.melmero.amalgamj), written from the app's callers.
package com.melmero.amalgamj;

import com.google.gson.JsonElement;

// An operation applied on the chain and when (JSON form in Serializer).
public class AppliedOperation {
    public TimePointSec timestamp;
    // [name, {fields}], e.g. ["transfer", {"from": "a", "to": "b", "amount": "1.000 AML", "memo": ""}]
    public JsonElement op;
}
