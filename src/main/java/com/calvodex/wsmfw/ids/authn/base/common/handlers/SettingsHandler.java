/*
 * Resolves an endpoint module from the endpoint name and the module name, then reads that module's
 * access rules. Each rule comes with its authn settings row, its factor config rows in
 * VERIFICATION_ORDER and its resource rows, and every row becomes a JSON object keyed by column
 * name. The update path first checks that the rule belongs to the product endpoint's
 * SensitiveResources module and that every requested resource name is a re-authentication
 * resource. It then stages the rule, settings and resource changes on one DataObject and writes
 * them with one persistence update. The private helpers getRows, getAccessRuleCriteria,
 * setAttribute and toJSON serve both paths, and the class keeps no state between calls.
 */
package com.calvodex.wsmfw.ids.authn.base.common.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.tables.adsf.IDSFWENDPOINT;
import com.calvodex.tables.adsf.IDSFWENDPOINTACCESSRULE;
import com.calvodex.tables.adsf.IDSFWENDPOINTACCESSRULEAUTHNSETTINGS;
import com.calvodex.tables.adsf.IDSFWENDPOINTACCESSRULEVSAUTHNFACTORCONFIG;
import com.calvodex.tables.adsf.IDSFWENDPOINTACCESSRULEVSRESOURCES;
import com.calvodex.tables.adsf.IDSFWENDPOINTMODULE;
import com.calvodex.wsmfw.ids.authn.base.common.AuthnConstants;
import com.calvodex.wsmfw.ids.core.client.resource.IDSFilterResources;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and writes the access rules of the product endpoint's modules, with their authn settings,
 * factors and resources, and the factors the module knows.
 */
public class SettingsHandler {

    /**
     * These are the rule columns an update may take from the request attributes.
     * ENDPOINT_MODULE_ID, ACCESS_RULE_ID and LAST_MODIFIED_TIME are not in the list, so attributes
     * cannot move a rule to another module or set its time.
     */
    private static final String[] ACCESS_RULE_ATTRIBUTES = {IDSFWENDPOINTACCESSRULE.DISPLAY_NAME, IDSFWENDPOINTACCESSRULE.DESCRIPTION,
        IDSFWENDPOINTACCESSRULE.IS_ENABLED, IDSFWENDPOINTACCESSRULE.PRIORITY, IDSFWENDPOINTACCESSRULE.ACCESS_TYPE_FLAG};

    /**
     * Without a resource name, the rule taken is the enabled rule with the lowest PRIORITY, and
     * RESOURCES is never put into the answer.
     */
    public static JSONObject getEndpointAccessRuleDetails(String endpointName, String moduleName) throws Exception {
        return getEndpointAccessRuleDetails(endpointName, moduleName, null);
    }

    /**
     * Null when the endpoint, its module or an enabled access rule of the module is missing. With
     * a resource name, the enabled rule that lists it is taken, else the first enabled rule by
     * PRIORITY; RESOURCES is there only when the rule lists the resource.
     */
    public static JSONObject getEndpointAccessRuleDetails(String endpointName, String moduleName, String resourceName) throws Exception {
        // A missing endpoint or module ends the lookup before any rule is queried.
        Long endpointModuleId = getEndpointModuleId(endpointName, moduleName);
        if (endpointModuleId == null) {
            return null;
        }
        Criteria ruleCrit = new Criteria(Column.getColumn(IDSFWENDPOINTACCESSRULE.TABLE, IDSFWENDPOINTACCESSRULE.ENDPOINT_MODULE_ID), endpointModuleId, QueryConstants.EQUAL);
        // Disabled rules are never considered here, so a module whose rules are all disabled gives
        // null, just like a module with no rules.
        ruleCrit = ruleCrit.and(new Criteria(Column.getColumn(IDSFWENDPOINTACCESSRULE.TABLE, IDSFWENDPOINTACCESSRULE.IS_ENABLED), true, QueryConstants.EQUAL));
        // The rules come sorted ascending by PRIORITY with null priorities last, so index 0 is the
        // enabled rule with the smallest number.
        List<Row> accessRules = getRows(IDSFWENDPOINTACCESSRULE.TABLE, ruleCrit, IDSFWENDPOINTACCESSRULE.PRIORITY);
        if (accessRules.isEmpty()) {
            return null;
        }
        // This default stands when no resource name is given or when no enabled rule lists the
        // resource.
        Row accessRuleRow = accessRules.get(0);
        Row resourceRow = null;
        // The loop stops at the first rule in priority order whose resource rows hold the name. If
        // the rules of priority 1 and 3 both list it, the priority-1 rule wins. With a null
        // resource name the body never runs.
        for (int i = 0; (resourceName != null) && (resourceRow == null) && (i < accessRules.size()); i++) {
            Criteria resourceCrit = new Criteria(Column.getColumn(IDSFWENDPOINTACCESSRULEVSRESOURCES.TABLE, IDSFWENDPOINTACCESSRULEVSRESOURCES.ENDPOINT_ACCESS_RULE_ID), accessRules.get(i).get(IDSFWENDPOINTACCESSRULE.ACCESS_RULE_ID), QueryConstants.EQUAL);
            resourceCrit = resourceCrit.and(new Criteria(Column.getColumn(IDSFWENDPOINTACCESSRULEVSRESOURCES.TABLE, IDSFWENDPOINTACCESSRULEVSRESOURCES.RESOURCE_NAME), resourceName, QueryConstants.EQUAL));
            resourceRow = DBUtil.getRowFromTable(IDSFWENDPOINTACCESSRULEVSRESOURCES.TABLE, resourceCrit);
            if (resourceRow != null) {
                accessRuleRow = accessRules.get(i);
            }
        }
        // The cast expects the row to return ACCESS_RULE_ID as a Long.
        Long accessRuleId = (Long) accessRuleRow.get(IDSFWENDPOINTACCESSRULE.ACCESS_RULE_ID);
        JSONObject accessRuleData = new JSONObject();
        accessRuleData.put("ENDPOINT_MODULE_ID", endpointModuleId);
        accessRuleData.put("ACCESS_RULE_ID", accessRuleId);
        accessRuleData.put(IDSFWENDPOINTACCESSRULE.ACCESS_TYPE_FLAG, accessRuleRow.get(IDSFWENDPOINTACCESSRULE.ACCESS_TYPE_FLAG));
        // getAuthnSettings gives null when the rule has no settings row, and org.json's put with a
        // null value removes the key, so AUTHN_SETTINGS is then absent rather than null.
        accessRuleData.put("AUTHN_SETTINGS", getAuthnSettings(accessRuleId));
        accessRuleData.put("AUTHN_FACTOR_CONFIG_LIST", getAuthnFactorConfigList(accessRuleId));
        if (resourceRow != null) {
            // Here RESOURCES is the one matching resource row as an object, unlike the array of
            // names that getProductEndpointSensitiveResourcesSettings builds.
            accessRuleData.put("RESOURCES", toJSON(resourceRow));
        }
        return accessRuleData;
    }

    /**
     * Whether the name is a resource of the client's resources.xml that needs re-authentication:
     * the action name alone when its re-authentication comes without permissions, else
     * "Action.Permission". ignoreCase compares the names as the database does.
     */
    public static boolean isValidResource(String resourceName, boolean ignoreCase) {
        // Each action yields its candidate names. Action Report with permissions View and Delete
        // yields Report.View and Report.Delete, and the bare name Report then does not match.
        for (Map.Entry<String, List<String>> reAuthnAction : IDSFilterResources.getReAuthnActionPermissions().entrySet()) {
            List<String> resourceNames = new ArrayList<>();
            // Only an action with an empty permission list can match by its bare name.
            if (reAuthnAction.getValue().isEmpty()) {
                resourceNames.add(reAuthnAction.getKey());
            }
            reAuthnAction.getValue().forEach(permissionName -> resourceNames.add(reAuthnAction.getKey() + "." + permissionName));
            for (String name : resourceNames) {
                // A null resourceName matches nothing, because both equals and equalsIgnoreCase
                // return false for null.
                if (ignoreCase ? name.equalsIgnoreCase(resourceName) : name.equals(resourceName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keyed by each factor config id, the IMPL_CLASS and NAME of its factor.
     */
    public static JSONObject getAuthnFactorDetails() throws Exception {
        Map<Object, Row> factorRows = new HashMap<>();
        // Both tables are read whole, with a null criteria. Factors are indexed by FACTOR_ID
        // first, so each config row is joined to its factor by one map lookup instead of a query
        // per config.
        CommonUtil.getPersistence().get("IDSAuthnFwFactor", null).getRows("IDSAuthnFwFactor").forEachRemaining(row -> factorRows.put(row.get("FACTOR_ID"), row));
        JSONObject authnFactorDetails = new JSONObject();
        for (Iterator<Row> configRows = CommonUtil.getPersistence().get("IDSAuthnFwFactorConfig", null).getRows("IDSAuthnFwFactorConfig"); configRows.hasNext();) {
            Row configRow = configRows.next();
            Row factorRow = factorRows.get(configRow.get("AUTHN_FACTOR_ID"));
            // A config whose AUTHN_FACTOR_ID has no factor row is left out of the result.
            if (factorRow != null) {
                JSONObject factorData = new JSONObject();
                factorData.put("IMPL_CLASS", factorRow.get("IMPL_CLASS"));
                factorData.put("NAME", factorRow.get("NAME"));
                // The keys are the id's toString(), so callers must look a factor up with the same
                // text, as MFAController does.
                authnFactorDetails.put(configRow.get("FACTOR_CONFIG_ID").toString(), factorData);
            }
        }
        return authnFactorDetails;
    }

    /**
     * Each access rule of the SensitiveResources module with its authn settings, factors and the
     * names of its resources.
     */
    public static JSONArray getProductEndpointSensitiveResourcesSettings() throws Exception {
        JSONArray accessRuleList = new JSONArray();
        Long endpointModuleId = getEndpointModuleId(AuthnConstants.PRODUCT_ENDPOINT, AuthnConstants.PRODUCT_SENSITIVERESOURCES_MODULE);
        // The criteria filters only on the module, so disabled rules are listed too, unlike in
        // getEndpointAccessRuleDetails.
        Criteria ruleCrit = new Criteria(Column.getColumn(IDSFWENDPOINTACCESSRULE.TABLE, IDSFWENDPOINTACCESSRULE.ENDPOINT_MODULE_ID), endpointModuleId, QueryConstants.EQUAL);
        for (Row accessRuleRow : getRows(IDSFWENDPOINTACCESSRULE.TABLE, ruleCrit, IDSFWENDPOINTACCESSRULE.PRIORITY)) {
            Long accessRuleId = (Long) accessRuleRow.get(IDSFWENDPOINTACCESSRULE.ACCESS_RULE_ID);
            JSONObject accessRule = toJSON(accessRuleRow);
            accessRule.put("AUTHN_SETTINGS", getAuthnSettings(accessRuleId));
            accessRule.put("AUTHN_FACTOR_CONFIG_LIST", getAuthnFactorConfigList(accessRuleId));
            JSONArray resources = new JSONArray();
            // Resource names are ordered by UNIQUE_ID, which keeps the array order stable between
            // calls.
            for (Row resourceRow : getRows(IDSFWENDPOINTACCESSRULEVSRESOURCES.TABLE, getAccessRuleCriteria(IDSFWENDPOINTACCESSRULEVSRESOURCES.TABLE, accessRuleId), IDSFWENDPOINTACCESSRULEVSRESOURCES.UNIQUE_ID)) {
                resources.put(resourceRow.get(IDSFWENDPOINTACCESSRULEVSRESOURCES.RESOURCE_NAME));
            }
            accessRule.put("RESOURCES", resources);
            accessRuleList.put(accessRule);
        }
        return accessRuleList;
    }

    /**
     * Writes the attributes that name columns of the rule or of its authn settings, and, when
     * RESOURCES is given, makes those names the rule's resources. A rule of another module or a
     * resource name that is not valid changes nothing.
     */
    public static JSONObject updateProductEndpointSensitiveResourcesSettings(Long accessRuleId, JSONObject attributes) throws Exception {
        JSONObject responseJSON = new JSONObject();
        // The response starts as an invalid-request error and is switched to success only after
        // the persistence update, so every early return reports that error.
        responseJSON.put(AuthnConstants.STATUS, "error");
        responseJSON.put(AuthnConstants.STATUS_MSG, "ads.common.error.invalid_request");
        // A null attributes object is treated as empty, and the rule then only gets a new
        // LAST_MODIFIED_TIME.
        JSONObject ruleAttributes = (attributes != null) ? attributes : new JSONObject();

        Long endpointModuleId = getEndpointModuleId(AuthnConstants.PRODUCT_ENDPOINT, AuthnConstants.PRODUCT_SENSITIVERESOURCES_MODULE);
        Criteria ruleCrit = new Criteria(Column.getColumn(IDSFWENDPOINTACCESSRULE.TABLE, IDSFWENDPOINTACCESSRULE.ACCESS_RULE_ID), accessRuleId, QueryConstants.EQUAL);
        // Matching on the module as well as the id makes a rule id of another module yield an
        // empty DataObject.
        ruleCrit = ruleCrit.and(new Criteria(Column.getColumn(IDSFWENDPOINTACCESSRULE.TABLE, IDSFWENDPOINTACCESSRULE.ENDPOINT_MODULE_ID), endpointModuleId, QueryConstants.EQUAL));
        DataObject accessRuleDO = CommonUtil.getPersistence().get(IDSFWENDPOINTACCESSRULE.TABLE, ruleCrit);
        JSONArray resources = ruleAttributes.optJSONArray("RESOURCES");
        if (accessRuleDO.isEmpty()) {
            return responseJSON;
        }
        // Every name is checked, ignoring case, before any row changes, so one invalid name
        // rejects the whole request. A null or absent RESOURCES skips the check.
        for (int i = 0; (resources != null) && (i < resources.length()); i++) {
            if (!isValidResource(resources.optString(i), true)) {
                return responseJSON;
            }
        }

        Row accessRuleRow = accessRuleDO.getFirstRow(IDSFWENDPOINTACCESSRULE.TABLE);
        for (String column : ACCESS_RULE_ATTRIBUTES) {
            setAttribute(accessRuleRow, column, ruleAttributes);
        }
        // The modified time is set on every update that gets this far, even when no attribute
        // named a rule column.
        accessRuleRow.set(IDSFWENDPOINTACCESSRULE.LAST_MODIFIED_TIME, System.currentTimeMillis());
        accessRuleDO.updateRow(accessRuleRow);

        // The settings row comes from a separate read and is staged on accessRuleDO with
        // updateRow, so it is written by the same final update as the rule row.
        Row authnSettingsRow = DBUtil.getRowFromTable(IDSFWENDPOINTACCESSRULEAUTHNSETTINGS.TABLE, IDSFWENDPOINTACCESSRULEAUTHNSETTINGS.ENDPOINT_ACCESS_RULE_ID, accessRuleId);
        if (authnSettingsRow != null) {
            for (String column : authnSettingsRow.getColumns()) {
                // The settings row's own id and its link to the rule are never taken from
                // attributes. Every other column of the row is written whenever the attributes
                // carry a key of the same name.
                if (!IDSFWENDPOINTACCESSRULEAUTHNSETTINGS.AUTHN_SETTINGS_ID.equals(column) && !IDSFWENDPOINTACCESSRULEAUTHNSETTINGS.ENDPOINT_ACCESS_RULE_ID.equals(column)) {
                    setAttribute(authnSettingsRow, column, ruleAttributes);
                }
            }
            accessRuleDO.updateRow(authnSettingsRow);
        }

        // A missing RESOURCES key leaves the rule's resources as they are, while an empty array
        // removes all of them.
        if (resources != null) {
            DeleteQuery resourceDeleteQuery = new DeleteQueryImpl(IDSFWENDPOINTACCESSRULEVSRESOURCES.TABLE);
            resourceDeleteQuery.setCriteria(getAccessRuleCriteria(IDSFWENDPOINTACCESSRULEVSRESOURCES.TABLE, accessRuleId));
            // This delete runs at once through the persistence layer, apart from the DataObject
            // update at the end.
            CommonUtil.getPersistence().delete(resourceDeleteQuery);
            for (int i = 0; i < resources.length(); i++) {
                Row resourceRow = new Row(IDSFWENDPOINTACCESSRULEVSRESOURCES.TABLE);
                resourceRow.set(IDSFWENDPOINTACCESSRULEVSRESOURCES.ENDPOINT_ACCESS_RULE_ID, accessRuleId);
                // Names are stored exactly as the request gave them, in the caller's case, even
                // though the check above ignored case.
                resourceRow.set(IDSFWENDPOINTACCESSRULEVSRESOURCES.RESOURCE_NAME, resources.getString(i));
                accessRuleDO.addRow(resourceRow);
            }
        }
        // One update writes the changed rule row, the settings row and the new resource rows.
        CommonUtil.getPersistence().update(accessRuleDO);

        responseJSON.put(AuthnConstants.STATUS, "success");
        responseJSON.put(AuthnConstants.STATUS_MSG, "ads.statuscode.displaytext.success");
        return responseJSON;
    }

    /**
     * The module is found in two lookups: the endpoint by NAME, then the module by that endpoint's
     * id and NAME. Null comes back when either row is missing.
     */
    private static Long getEndpointModuleId(String endpointName, String moduleName) throws Exception {
        Row endpointRow = DBUtil.getRowFromTable(IDSFWENDPOINT.TABLE, IDSFWENDPOINT.NAME, endpointName);
        if (endpointRow == null) {
            return null;
        }
        Criteria moduleCrit = new Criteria(Column.getColumn(IDSFWENDPOINTMODULE.TABLE, IDSFWENDPOINTMODULE.ENDPOINT_ID), endpointRow.get(IDSFWENDPOINT.ENDPOINT_ID), QueryConstants.EQUAL);
        moduleCrit = moduleCrit.and(new Criteria(Column.getColumn(IDSFWENDPOINTMODULE.TABLE, IDSFWENDPOINTMODULE.NAME), moduleName, QueryConstants.EQUAL));
        Row moduleRow = DBUtil.getRowFromTable(IDSFWENDPOINTMODULE.TABLE, moduleCrit);
        return (moduleRow != null) ? (Long) moduleRow.get(IDSFWENDPOINTMODULE.ENDPOINT_MODULE_ID) : null;
    }

    private static JSONObject getAuthnSettings(Long accessRuleId) throws Exception {
        Row authnSettingsRow = DBUtil.getRowFromTable(IDSFWENDPOINTACCESSRULEAUTHNSETTINGS.TABLE, IDSFWENDPOINTACCESSRULEAUTHNSETTINGS.ENDPOINT_ACCESS_RULE_ID, accessRuleId);
        return (authnSettingsRow != null) ? toJSON(authnSettingsRow) : null;
    }

    private static JSONArray getAuthnFactorConfigList(Long accessRuleId) throws Exception {
        JSONArray factorConfigList = new JSONArray();
        String table = IDSFWENDPOINTACCESSRULEVSAUTHNFACTORCONFIG.TABLE;
        // Factor configs are listed in VERIFICATION_ORDER, and a null order sorts last.
        for (Row factorConfigRow : getRows(table, getAccessRuleCriteria(table, accessRuleId), IDSFWENDPOINTACCESSRULEVSAUTHNFACTORCONFIG.VERIFICATION_ORDER)) {
            factorConfigList.put(toJSON(factorConfigRow));
        }
        return factorConfigList;
    }

    /**
     * The column constant is taken from the resources table but resolved against whichever table
     * is passed, which serves both the resources table and the factor config table.
     */
    private static Criteria getAccessRuleCriteria(String table, Long accessRuleId) {
        // The tables that hang off an access rule name its id ENDPOINT_ACCESS_RULE_ID.
        return new Criteria(Column.getColumn(table, IDSFWENDPOINTACCESSRULEVSRESOURCES.ENDPOINT_ACCESS_RULE_ID), accessRuleId, QueryConstants.EQUAL);
    }

    /**
     * All matching rows are read and sorted in memory by a numeric column. A null value counts as
     * Long.MAX_VALUE, so values 5, null and 2 sort as 2, 5, null. The sort is stable, so equal
     * values keep the order the persistence layer returned. A non-numeric value in the column
     * makes the Number cast throw.
     */
    private static List<Row> getRows(String table, Criteria criteria, String orderColumn) throws Exception {
        List<Row> rows = new ArrayList<>();
        CommonUtil.getPersistence().get(table, criteria).getRows(table).forEachRemaining(rows::add);
        rows.sort(Comparator.comparingLong(row -> (row.get(orderColumn) != null) ? ((Number) row.get(orderColumn)).longValue() : Long.MAX_VALUE));
        return rows;
    }

    /**
     * Only keys present in attributes are written, and an explicit JSON null clears the column. So
     * {"DESCRIPTION": null} sets DESCRIPTION to null, while {} touches nothing.
     */
    private static void setAttribute(Row row, String column, JSONObject attributes) {
        if (attributes.has(column)) {
            row.set(column, JSONObject.NULL.equals(attributes.get(column)) ? null : attributes.get(column));
        }
    }

    /**
     * Every column of the row is copied, but columns holding null are dropped, because org.json's
     * put removes the key for a null value.
     */
    private static JSONObject toJSON(Row row) {
        JSONObject rowData = new JSONObject();
        for (String column : row.getColumns()) {
            rowData.put(column, row.get(column));
        }
        return rowData;
    }
}
