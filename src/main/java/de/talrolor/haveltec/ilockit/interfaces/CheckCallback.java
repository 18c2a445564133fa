/*
 * Callbacks for a version check: up to date, out of date with a mandatory flag and JSON response,
 * or an error.
 */
package de.talrolor.haveltec.ilockit.interfaces;

import org.json.JSONObject;

public interface CheckCallback {

    void upToDate();

    void outOfDate(boolean isMandatory, JSONObject response);

    void error();
}
