package unnamed;

import org.json.JSONObject;

/** A JSON object written as a metadata file (e.g. {"userId": "..."}). */
public final class JsonPayload extends JSONObject {
}
