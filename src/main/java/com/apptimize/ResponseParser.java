/*
 * Reads the whole stream into bytes, turns them into text in the configured charset, and parses
 * that text as one JSON object; the charset is UTF-8 unless another is given.
 */
package com.apptimize;

import java.io.InputStream;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the JSON answers of the API, in its charset.
 */
final class ResponseParser {
   private final Charset charset;

   ResponseParser() {
      this(Charset.forName("UTF-8"));
   }

   /**
    * @param charset the charset the answers are read in
    */
   ResponseParser(Charset charset) {
      this.charset = charset;
   }

   /**
    * @return the JSON object the stream holds
    * @throws ResponseParseException when the stream holds no JSON object
    */
   JSONObject parse(InputStream input) throws ResponseParseException {
      try {
         // Anything other than a JSON object, such as a top-level array or an empty body, makes
         // JSONObject throw JSONException here, which is rethrown wrapped.
         return new JSONObject(new String(CryptoUtil.readAll(input), charset));
      } catch (JSONException e) {
         throw new ResponseParseException(e);
      }
   }
}
