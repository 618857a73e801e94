/*
 * Wraps a dom4j tool element and reads and writes its id, name and version attributes directly on
 * the element, keeping no copies. Changes show at once in asXML and in equality and hashing.
 */
package org.brarimex.foundation3.xliff.model;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.brarimex.foundation3.xliff.XliffAttribute;

public class XliffTool {
    private Element _tool;

    protected XliffTool(Element tool) {
        this._tool = tool;
    }

    /* Public API */

    public String getToolId() {
        return getTool().attributeValue(XliffAttribute.TOOL_ID.attribute());
    }

    public String getToolName() {
        return getTool().attributeValue(XliffAttribute.TOOL_NAME.attribute());
    }

    public String getToolVersion() {
        return getTool().attributeValue(XliffAttribute.TOOL_VERSION.attribute());
    }

    public void setToolId(String toolId) {
        // StringUtils.isBlank treats null, empty and whitespace-only strings alike, so "  " is
        // refused. setToolName has the same check, while setToolVersion accepts any value.
        if (StringUtils.isBlank(toolId)) {
            throw new RuntimeException("toolId cannot be empty or null!");
        }
        getTool().addAttribute(XliffAttribute.TOOL_ID.attribute(), toolId);
    }

    public void setToolName(String toolName) {
        if (StringUtils.isBlank(toolName)) {
            throw new RuntimeException("toolName cannot be empty or null!");
        }
        getTool().addAttribute(XliffAttribute.TOOL_NAME.attribute(), toolName);
    }

    public void setToolVersion(String toolVersion) {
        getTool().addAttribute(XliffAttribute.TOOL_VERSION.attribute(), toolVersion);
    }

    public String asXML() {
        return getTool().asXML();
    }

    /* Internal */

    private Element getTool() {
        return _tool;
    }

    /**
     * This tool's id and name must be set, since equals is called on them; the version may be absent.
     * Equality needs all three to match.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof XliffTool)) {
            return false;
        }

        XliffTool other = (XliffTool) obj;
        return getToolId().equals(other.getToolId()) && getToolName().equals(other.getToolName())
            && ObjectUtils.equals(getToolVersion(), other.getToolVersion());
    }

    @Override
    public int hashCode() {
        // ObjectUtils.hashCode gives 0 for null, so missing attributes hash without failing.
        // Combining the same three values that equals compares keeps equal tools at equal hashes.
        int result = ObjectUtils.hashCode(getToolId());
        result = 31 * result + ObjectUtils.hashCode(getToolName());
        return 31 * result + ObjectUtils.hashCode(getToolVersion());
    }
}
