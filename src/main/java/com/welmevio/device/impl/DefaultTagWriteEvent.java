/*
 * Models a tag write event whose replacement EPC is stored in the inherited context map under
 * NEW_EPC. The XML map and the context id pair that value with the tag's current EPC.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.event.TagWriteEvent;

import java.util.Map;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class DefaultTagWriteEvent extends DefaultTagEvent implements TagWriteEvent {

    static {
        ClassFactoryManager.getGlobal().getInstance(
                "TAG_WRITE_EVENT"); // static block for classFactory
    }

    public String toString() {
        return "TYPE[" + type + "] " + (tag != null ? "TAG[" + tag + "]" : "");
    }

    public String getNewEpc() {
        return (String) getContext().get("NEW_EPC");
    }

    public void setNewEpc(String hexepc) {		
        getContext().put("NEW_EPC", hexepc);
    }

    public Map toXMap() {
        Map m = super.toXMap();
        XMLMarshallableUtil.setString(m, "epc", getTag().getEPC());
        XMLMarshallableUtil.setString(m, "newEpc", getNewEpc());
        return m;
    }

    public String getContextId() {
        // This needs a tag. Old EPC "1234ABCD" with new EPC "3008ABCD" gives "1234ABCD.3008ABCD",
        // and an unset new EPC gives "1234ABCD.null".
        return tag.getEPC() + "." + getNewEpc(); // context for old_epc and new_epc
    }
}
