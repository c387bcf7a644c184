/*
 * Tests drive TaskScanunitListPlugin through a ListView that open() builds, after clear() empties
 * the unit and user tables and each test saves its own users and units through SaveServiceHelper.
 * The tests read the card back column by column through card(), then check row order, department
 * values, the page cache and the confirmation texts the plugin raises. JUnit builds a new instance
 * per test, so every test starts with a fresh plugin. The request context user outlives a test, so
 * resetUser puts it back to "1" after hyperlinkNeedsAPermittedOrg switches it.
 */
package kd.bos.image.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Scan-unit list: the card of the selected unit's users, deleting a user from it, the operations and the hyperlink permission. */
class TaskScanunitListPluginTest {
    private final TaskScanunitListPlugin plugin = new TaskScanunitListPlugin();

    @BeforeEach
    void clear() {
        // Rows left by an earlier test would change which unit counts as the latest and what the
        // card lists, so all four tables are emptied first.
        for (String table : new String[]{"t_ssc_unitlist", "t_ssc_unitlistentry", "t_sec_user", "t_sec_userposition"}) {
            DB.execute(DBRoute.of("sys"), "delete from " + table);
        }
    }

    @AfterEach
    void resetUser() {
        RequestContext.get().setUserId("1");
    }

    /**
     * Saves a user with one post row that holds the department and the part-time flag. The key is
     * read after save because save assigns it.
     */
    private static long user(String name, long dpt, boolean partJob) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("name", name);
        DynamicObject position = user.getDynamicObjectCollection("entryentity").addNew();
        position.set("dpt", dpt);
        position.set("ispartjob", partJob);
        SaveServiceHelper.save(new DynamicObject[]{user});
        return (Long) user.getPkValue();
    }

    /**
     * modifytime, in epoch milliseconds, decides which unit the list opens on: the tests expect
     * the largest value to be selected. Each user id becomes one displayname row, in argument
     * order.
     */
    private static long unit(long modified, long... users) {
        DynamicObject unit = BusinessDataServiceHelper.newDynamicObject("bos_sscunitlist");
        unit.set("modifytime", new Date(modified));
        for (long user : users) {
            unit.getDynamicObjectCollection("entryentity").addNew().set("displayname", user);
        }
        SaveServiceHelper.save(new DynamicObject[]{unit});
        return (Long) unit.getPkValue();
    }

    /**
     * Calls initialize, beforeBindData and afterBindData in the order the form would. The card is
     * filled by the end of this sequence, so tests can read it right away.
     */
    private ListView open() {
        ListView view = new ListView(new FormShowParameter(), "bos_sscunitlist");
        view.addPlugin(plugin);
        plugin.initialize();
        plugin.beforeBindData(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
        return view;
    }

    /**
     * Returns one field of every card row in row order, or an empty list when the card has no
     * rows.
     */
    private static List<Object> card(ListView view, String field) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < view.getModel().getEntryRowCount("entryentity"); i++) {
            values.add(view.getModel().getValue(field, i));
        }
        return values;
    }

    @Test
    void openingSelectsTheLatestUnitAndShowsItsUsersByName() {
        long zhang = user("Zhang San", 11L, false);
        long li = user("Li Si", 12L, true);
        // a part-time post listed first: the department is the main post's
        DynamicObject wang = BusinessDataServiceHelper.loadSingle(user("Wang Wu", 21L, true), "bos_user");
        wang.getDynamicObjectCollection("entryentity").addNew().set("dpt", 22L);
        SaveServiceHelper.save(new DynamicObject[]{wang});
        long older = unit(1000L, zhang);
        long newer = unit(2000L, zhang, li, wang.getLong("id"));
        ListView view = open();
        assertFalse(view.getVisible("nodata_flexpanel"));
        assertEquals(newer, view.getSelectedRows().get(0).getPrimaryKeyValue());
        assertEquals(Arrays.asList(li, wang.getLong("id"), zhang), card(view, "userfield"));
        // The second user has only a part-time post, so its department reads 0. The third user's
        // first post is part-time (21) and its second is the main one (22), so 22 shows. The first
        // user's main post gives 11.
        assertEquals(Arrays.asList(0L, 22L, 11L), card(view, "dptname"));

        BillList list = view.getControl("billlistap");
        list.selectRows(1);
        plugin.listRowClick(new ListRowClickEvent(list, list.getSelectedRows()));
        assertEquals(Arrays.asList(zhang), card(view, "userfield"));
        // The plugin records the unit shown on the card as a string under sscUnitId in the page
        // cache.
        assertEquals(String.valueOf(older), view.getPageCache().get("sscUnitId"));
    }

    @Test
    void withoutUnitsTheNoDataPanelShows() {
        ListView view = open();
        assertTrue(view.getVisible("nodata_flexpanel"));
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void deleteIconRemovesTheSelectedUserOnYes() {
        long a = user("A", 1L, false);
        long b = user("B", 2L, false);
        long c = user("C", 3L, false);
        // The entry order is c, a, b, while the card shows a, b, c by name.
        long unit = unit(1000L, c, a, b);
        ListView view = open();
        // Row 1 of the sorted card is b, not the unit's second entry row, which is a.
        view.getModel().setEntryCurrentRowIndex("entryentity", 1);
        view.getControl("imageap").click();
        assertEquals(Arrays.asList("删除当前记录后，将无法恢复，确认要删除当前记录吗？"), view.getConfirms());
        // Cancel leaves both the card and the stored unit as they were.
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(Arrays.asList(a, b, c), card(view, "userfield"));

        view.getControl("imageap").click();
        // After Yes, b goes from the card and from the saved unit. The stored rows keep their
        // entry order (c, then a), and the second row reads seq 2.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList(a, c), card(view, "userfield"));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(unit, "bos_sscunitlist");
        assertEquals(2, saved.getDynamicObjectCollection("entryentity").size());
        assertEquals(c, saved.getDynamicObjectCollection("entryentity").get(0).getLong("displayname"));
        assertEquals(2, saved.getDynamicObjectCollection("entryentity").get(1).getInt("seq"));

        // Deleting row 0 twice shows that the last remaining user can be removed too, leaving an
        // empty card.
        for (int i = 0; i < 2; i++) {
            view.getModel().setEntryCurrentRowIndex("entryentity", 0);
            view.getControl("imageap").click();
            view.answerConfirm(MessageBoxResult.Yes);
        }
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void newDeleteAndModifyRefillTheCard() {
        long a = user("A", 1L, false);
        long b = user("B", 2L, false);
        long first = unit(1000L, a);
        unit(2000L, b);
        ListView view = open();
        BillList list = view.getControl("billlistap");
        list.selectRows(1);
        // With row 1 (the older unit) selected, a modify operation refills the card from the
        // selection. Its result may be null for this operation.
        plugin.afterDoOperation(new AfterDoOperationEventArgs(view, "modify", null));
        assertEquals(Arrays.asList(a), card(view, "userfield"));

        // The unit is deleted directly, and then a successful delete result is reported. The card
        // refills from the one unit left, which holds b.
        DeleteServiceHelper.delete("bos_sscunitlist", new QFilter("id", "=", first).toArray());
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        plugin.afterDoOperation(new AfterDoOperationEventArgs(view, "delete", result));
        assertEquals(Arrays.asList(b), card(view, "userfield"));

        // A unit saved at 3000 is now the latest, and a "new" operation refills the card with it,
        // in name order.
        unit(3000L, a, b);
        plugin.afterDoOperation(new AfterDoOperationEventArgs(view, "new", null));
        assertEquals(Arrays.asList(a, b), card(view, "userfield"));
    }

    @Test
    void hyperlinkNeedsAPermittedOrg() {
        // User 7101 starts with no permission, so the click is cancelled and an error notification
        // is posted.
        RequestContext.get().setUserId("7101");
        ListView view = open();
        HyperLinkClickArgs args = new HyperLinkClickArgs(view.getControl("billlistap"), "number", 0);
        plugin.billListHyperLinkClick(args);
        assertTrue(args.isCancel());
        assertEquals(Arrays.asList("error:没有修改权限！"), view.getNotifications());

        // A new args object is built after the grant because the earlier one already carries the
        // cancel flag.
        PermissionServiceHelper.grant(7101L, "bos_sscunitlist", "4715a0df000000ac", 100L);
        args = new HyperLinkClickArgs(view.getControl("billlistap"), "number", 0);
        plugin.billListHyperLinkClick(args);
        assertFalse(args.isCancel());
    }
}
