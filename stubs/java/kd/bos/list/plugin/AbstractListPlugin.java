package kd.bos.list.plugin;

import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.ListRowClickEvent;

/** Stand-in for the platform's AbstractListPlugin: a form plugin of a list, with the list's own events. */
public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void listRowClick(ListRowClickEvent evt) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
