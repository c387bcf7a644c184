/*
 * Runs a list page of "bos_sscunitlist" records and fills the entry grid "entryentity" with the
 * users linked to the selected record. On data binding, on a row click and after the new, delete
 * and modify operations, the plugin takes a record id and caches it under "sscUnitId" in the page
 * cache. getUserList then turns that record's entry rows into user maps sorted by name, and
 * setListPerson rebuilds the grid from those maps. Clicking "imageap" opens a confirmation, then
 * removes the current grid row's entry from the stored record, renumbers it, saves it and reloads
 * the grid. deleteRightUser depends on "sscUnitId" having been cached earlier by one of the
 * selection paths.
 */
package kd.bos.image.formplugin;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class TaskScanunitListPlugin extends AbstractListPlugin implements ClickListener,ItemClickListener,RowClickEventListener {

	@Override
	public void initialize() {
		
		super.initialize();
		BillList list = this.getControl("billlistap");
		// Newest-modified records come first, so the row 0 selected in afterBindData and
		// afterDoOperation is the most recently modified record on the page.
		list.setOrderBy("modifytime desc");
		this.addItemClickListeners("toolbarap");
		// click only reacts to the "imageap" key, and every other source just passes through the
		// base handler.
		this.addClickListeners("labelapdel");
		this.addClickListeners("imageap");
	}
	
		
	@Override
	public void itemClick( ItemClickEvent evt) {
		super.itemClick(evt);
	}

	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		
		Control c = (Control)evt.getSource();
		String key = c.getKey();
		if("imageap".equalsIgnoreCase(key)){
			 // The callback id "imageap" is the one confirmCallBack matches to start the deletion.
			 ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("imageap", this);
		     this.getView().showConfirm(ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？","TaskScanunitListPlugin_0",
		    		 "bos-image-formplugin", new Object[0]), MessageBoxOptions.OKCancel,confirmCallBacks);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		if("imageap".equals(messageBoxClosedEvent.getCallBackId())) {
            // Deletion runs only on a Yes result, and any other result leaves the stored record
            // unchanged.
            if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            	deleteRightUser( );
            }
           
        }
	}

	private void deleteRightUser() {

		IDataModel model = this.getModel();
		String sscUnitIdStr = this.getPageCache().get("sscUnitId");
		// Long.parseLong throws NumberFormatException if no selection path has put "sscUnitId" in
		// the page cache yet.
		Long sscUnitId = Long.parseLong(sscUnitIdStr);
		
		int entryIndex = model.getEntryCurrentRowIndex("entryentity");
		// The hidden "entryid" column holds the stored entry id that setListPerson wrote for this
		// grid row; the value is converted to a Long by going through its string form.
		Long selectedEntryId = Long.valueOf(model.getValue("entryid",entryIndex)+"");
		model.getValue("entryentity",entryIndex);
		
		//先 remove
		deleteUserEntry(sscUnitId,selectedEntryId);
		//再加载
		List<Map<String, Object>> userList = getUserList(sscUnitId);
		
		// setListPerson builds its rows from userList alone, so these id lists do not change the
		// result.
		List<Long> userIds = new ArrayList<>(10);
		List<Long> entryIds = new ArrayList<>(10);
		for(int i = 0;i<userList.size();i++) {
			long userId = (long)userList.get(i).get("userId");
			long entryId = (long)userList.get(i).get("entryId");
			userIds.add(userId);
			entryIds.add(entryId);
		}
		// When no users remain, the grid is emptied rather than rebuilt.
		if(userList.size()>0) {
			setListPerson(userIds, entryIds,userList);
			this.getView().updateView("entryentity");
		}else {
			this.getModel().deleteEntryData("entryentity");
		}
		
		
	}


	/**
	 * Loads the record with its entry ids and seq values, removes the entry whose id equals
	 * entryid, renumbers the remaining entries and saves. For example, removing the middle one of
	 * entries with seq 1, 2, 3 leaves two entries numbered 1 and 2.
	 */
	private void deleteUserEntry(Long sscUnitId, Long entryid) {
		QFilter sscUnitIdQfilter = new QFilter("id","=",sscUnitId);
		DynamicObject[] sscUnitColl = BusinessDataServiceHelper.load("bos_sscunitlist", "id,seq,entryentity.id,entryentity.seq", sscUnitIdQfilter.toArray());
		for (DynamicObject dynamicObject : sscUnitColl) {
			  DynamicObjectCollection col = (DynamicObjectCollection)dynamicObject.get("entryentity");
			  for(int i = 0;i<col.size();i++) {
				  long id = (long)col.get(i).get("id");
				  // entryid is unboxed here, so the ids are compared as numbers and not as object
				  // references.
				  if(id == entryid) {
					  col.remove(i);
				  }
			  }
			  
			  // seq is rewritten as 1 to n in the current collection order, so no gap is left
			  // where the entry was removed.
			  for(int i = 0;i<col.size();i++) {
				DynamicObject dyn = col.get(i);
				dyn.set("seq", i+1);
			}
		}
		// The whole loaded array is saved back, including the removed entry and the new seq
		// values.
		SaveServiceHelper.save(sscUnitColl);
		
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		BillList billList = this.getControl("billlistap");
		// A page size of 1000 lets up to 1000 records appear on one list page.
		billList.setPageRow(1000);
	}
	@Override
	public void afterBindData(EventObject e) {

		// 设置默认选中的分录
		super.afterBindData(e);
		BillList billList = this.getControl("billlistap");
		// The existence check uses an empty filter array, so it covers all bos_sscunitlist records
		// no matter what the list is currently filtered on.
		boolean isExistData = isExistData();
		if(!isExistData) {
			// With no data, only the no-data panel is shown and nothing is selected or loaded.
			this.getView().setVisible(Boolean.TRUE, new String[] { "nodata_flexpanel" });
			return;
		}else {
			this.getView().setVisible(Boolean.TRUE, new String[] { "usercard_flexpanel" });
			this.getView().setVisible(Boolean.TRUE, new String[] { "sscunitgroup_flexpanel" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "nodata_flexpanel" });
		}
		// Clearing and then selecting row 0 keeps the list's visible selection in line with the
		// record that init loads.
		billList.clearSelection();
		billList.selectRows(0);
		init();
	}

	private boolean isExistData() {
		
		return QueryServiceHelper.exists("bos_sscunitlist", new QFilter[0]);
	}


	private void init() {

		
		// init takes the first primary key among all rows of the current list view, so it does not
		// depend on which row is selected.
		ListSelectedRowCollection currentListAllRowCollection = ((IListView)this.getView()).getCurrentListAllRowCollection();
		if(currentListAllRowCollection !=null && currentListAllRowCollection.size()>0) {
			Object[] primaryKeyValues = currentListAllRowCollection.getPrimaryKeyValues();
			if(	primaryKeyValues == null || primaryKeyValues.length ==0) return;
			String idFirst = primaryKeyValues[0]+"";
			// Caching the id here lets a later deleteRightUser find the record that the grid
			// belongs to.
			this.getPageCache().put("sscUnitId", idFirst+"");
			Long id = Long.parseLong(idFirst);
			List<Map<String, Object>> userList = getUserList(id);
			if(userList.size()>0) {
				// Nulls are allowed because setListPerson reads only userList.
				setListPerson(null,null,userList);
				this.getView().updateView("entryentity");
			}else {
				this.getModel().deleteEntryData("entryentity");
			}
		}
		
	}

	/**
	 * Empties the grid, then creates one row per user map in list order in a single batch, placed
	 * between beginInit and endInit on the model. The columns are userfield from userId, dptname
	 * from userDpt and entryid from entryId.
	 */
	private void setListPerson(List<Long> userIds, List<Long> entryIds,List<Map<String, Object>> userList) {
		
		this.getModel().deleteEntryData("entryentity");
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		TableValueSetter tvs = new TableValueSetter(new String[0]);
		tvs.addField("userfield", new Object[0]);
		tvs.addField("dptname", new Object[0]);
		tvs.addField("entryid", new Object[0]);

	    for (Map<String, Object> user : userList) {
	    			Long userId = (Long)user.get("userId");
	    			Long userDpt = (Long)user.get("userDpt");
		    		Long entryId = (Long)user.get("entryId");
	    			// Values must follow the order of the addField calls above, or they land in
	    			// the wrong columns.
	    			tvs.addRow(new Object[]{userId,userDpt,entryId});
	    }
	    model.batchCreateNewEntryRow("entryentity", tvs);
	    model.endInit();
	    this.getView().updateView("entryentity");
	}
	/**
	 * Returns the entryId of the first map whose userId equals the argument, or null if there is
	 * none.
	 */
	private Long getRightEntryIdByUserId(Long userId,List<Map<String, Object>> userList) {
		
		for (Map<String, Object> map : userList) {
			Long mapUserId = (Long)map.get("userId");
			if(mapUserId.equals(userId)) {
				return (Long)map.get("entryId");
			}
		}
		return null;
	}

	/**
	 * Builds one map per user linked to the record, holding userId, name, entryId and userDpt,
	 * sorted by name. For example, a record with entry 11 pointing to user 5 and entry 12 pointing
	 * to user 7 gives {userId 5, entryId 11} and {userId 7, entryId 12}, plus each user's name and
	 * department.
	 */
	private List<Map<String, Object>> getUserList(Long id) {

		List<Map<String,Object>> list = new ArrayList<>();
		QFilter filter = new QFilter("id","=",id);
		String selectFields = "id,entryentity.id entryid,entryentity.displayname displayname";
		// The query is flattened, so it returns one row per entry, and displayname holds the user
		// id.
		DynamicObjectCollection coll = QueryServiceHelper.query("bos_sscunitlist", selectFields, filter.toArray());
		if(coll.size()>0) {
			// Collectors.toMap throws IllegalStateException if two entries carry the same
			// displayname.
			Map<Long, DynamicObject> userDynamicObjectMap = coll.stream()
		            .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("displayname"), Function.identity()));
		
			Set<Long> userIdList = coll.stream().
					map(dynamicObject -> dynamicObject.getLong("displayname")).
					collect(Collectors.toSet());
		    // All users are fetched in one query instead of one query per entry.
		    DynamicObject[] userInfos = getBosUserByIdList(userIdList);
		    
		    
		    for (DynamicObject dynamicObject : userInfos) {
		    	Map<String, Object> map = new HashMap<>();
			    Long userId =dynamicObject.getLong("id");
			    DynamicObject scanUser = userDynamicObjectMap.get(userId);
			    // Only users that match an entry row produce a map.
			    if(scanUser != null) {
			    	 Long entryId = scanUser.getLong("entryid");
			    	String name = dynamicObject.getString("name");
			    	// The department is taken from the first post that is not part-time; if the
			    	// user has no such post, it stays 0.
			    	Long userDpt =0L ;
					for (DynamicObject post : dynamicObject.getDynamicObjectCollection("entryentity")) {
						boolean  isPartJob = post.getBoolean("ispartjob");
						if(!isPartJob) {
							userDpt = post.getLong("dpt");
							break;
						}
					}
					map.put("userId", userId);
					map.put("name", name);
					map.put("entryId", entryId);
					map.put("userDpt", userDpt);
					list.add(map);
			    }
				
			}
		}
		// Sorting happens even when the record is missing, in which case an empty list is
		// returned.
		sortUserIdByName(list);
		return list;
	}
	
	/**
	 * Loads only the name of a single user, or returns null if no user has that id.
	 */
	private DynamicObject getBosUserById(Long bosUserId) {
		DynamicObject bosUserInfo = null;
		
		QFilter userIdFilter = new QFilter("id", "=", bosUserId);
		DynamicObject[] bosUserInfos = BusinessDataServiceHelper.load("bos_user", "name", new QFilter[] { userIdFilter });
		if(bosUserInfos.length<1) {
			return bosUserInfo;
		}
		bosUserInfo = bosUserInfos[0];
		return bosUserInfo;
	}
	
	
	private DynamicObject[] getBosUserByIdList(Set<Long> bosUserIdList) {
		// The "in" filter loads every id in the set in one call.
		QFilter userIdListFilter = new QFilter("id", "in", bosUserIdList);

		String selectFields = "id,name,entryentity.dpt,entryentity.ispartjob";
		
		return BusinessDataServiceHelper.load("bos_user", selectFields, new QFilter[] {userIdListFilter});
	}
	
	
	/**
	 * Sorts the maps in place by their "name" value, using collation rules for Locale.CHINA. Two
	 * null names compare as equal.
	 */
	private void sortUserIdByName(List<Map<String, Object>> maps) {
	    Collections.sort(maps, new Comparator<Map<String, Object>>() {
	        @Override
	        public int compare(Map<String, Object> o1, Map<String, Object> o2) {
	            String name1 = (String) o1.get("name");
	            String name2 = (String) o2.get("name");
	            if (name1 == null && name2 == null) {
	                return 0;
	            }
	            Collator instance = Collator.getInstance(Locale.CHINA);
	            return instance.compare(name1,name2);
	        }
	    });
	}


	/**
	 * The query is flattened to one row per post, and only the first returned row is checked: its
	 * department is returned if that post is not part-time, otherwise 0.
	 */
	private Long getDptNameByUserId(Long userId) {
		Long userDpt = 0L;
		QFilter idFilter = new QFilter("id","=",userId);
		String selectField = "id,entryentity.dpt,entryentity.ispartjob ";
		DynamicObjectCollection coll = QueryServiceHelper.query("bos_user", selectField, idFilter.toArray());
		if(coll.size()>0) {
			boolean ispartjob = (boolean)coll.get(0).get("entryentity.ispartjob");
			if(!ispartjob) {
				userDpt = (Long)(coll.get(0).get("entryentity.dpt"));
			}
		}
		return userDpt;
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
	}
	
	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		// Only the first selected row is used, even when several rows are selected.
		ListSelectedRowCollection listCol = evt.getListSelectedRowCollection();
		if(listCol.size()>0) {
			ListSelectedRow listRow = listCol.get(0);
			this.getPageCache().put("sscUnitId", listRow.getPrimaryKeyValue()+"");
			// The primary key is turned into a Long by going through its string form.
			List<Map<String, Object>> userList = getUserList(Long.valueOf(listRow.getPrimaryKeyValue()+""));
			List<Long> userIds = new ArrayList<>(10);
			List<Long> entryIds = new ArrayList<>(10);
			for(int i = 0;i<userList.size();i++) {
				long userId = (long)userList.get(i).get("userId");
				long entryId = (long)userList.get(i).get("entryId");
				userIds.add(userId);
				entryIds.add(entryId);
			}
			if(userList.size()>0) {
				setListPerson(userIds, entryIds,userList);
			}else {
				this.getModel().deleteEntryData("entryentity");
			}
		}
		
	}

	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {
	}
	
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		Map<String, List<Map<String, List<Object>>>> map = args.getSearchClickEvent().getFilterValues();
		List<Map<String, List<Object>>> customlist = map.get("customfilter");
		// Each filter search empties the grid, and it stays empty until another path, such as a
		// row click, reloads it.
		this.getModel().deleteEntryData("entryentity");
	}

	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		
		super.afterDoOperation(afterDoOperationEventArgs);
		String operationName = afterDoOperationEventArgs.getOperateKey();
		// After a new record is created, the first list row is selected and init reloads the grid
		// from the first record.
		if("new".equals(operationName)) {
			BillList billList = this.getControl("billlistap");
			billList.selectRows(0);
			init();
		}else if("delete".equals(operationName)) {
			// After a delete, the first row is reselected and reloaded only if the operation
			// reports success.
			if(afterDoOperationEventArgs.getOperationResult()!=null 
					&& afterDoOperationEventArgs.getOperationResult().isSuccess()) {
				if(afterDoOperationEventArgs.getOperationResult().isSuccess()) {
					BillList billList = this.getControl("billlistap");
					billList.selectRows(0);
					init();
				}
			}
			
		}else if("modify".equals(operationName)) {
			// After a modify, the grid is reloaded from the selected row, not from the first row.
			initRightPage();
		}
		
	}

	
	private void initRightPage() {
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
		// get(0) requires at least one selected row, and the cast requires the primary key to be a
		// Long.
		Long primaryKey = (Long)(listSelectedRows.get(0).getPrimaryKeyValue());
		this.getPageCache().put("sscUnitId", primaryKey+"");
		List<Map<String, Object>> userList = getUserList(primaryKey);
		List<Long> userIds = new ArrayList<>(10);
		List<Long> entryIds = new ArrayList<>(10);
		for(int i = 0;i<userList.size();i++) {
			long userId = (long)userList.get(i).get("userId");
			long entryId = (long)userList.get(i).get("entryId");
			userIds.add(userId);
			entryIds.add(entryId);
		}
		if(userList.size()>0) {
			setListPerson(userIds, entryIds,userList);
		}else {
			this.getModel().deleteEntryData("entryentity");
		}
		
	}
	
	/**
	 * Checks the current user's organization permission for the given permission item on
	 * bos_sscunitlist. The hyperlink is cancelled with an error message when the user has neither
	 * all-org permission nor any permitted organization.
	 */
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(
				Long.valueOf(RequestContext.get().getUserId()), "sys", "bos_sscunitlist","4715a0df000000ac");
		if (!allPermOrgs.hasAllOrgPerm() && (allPermOrgs.getHasPermOrgs() == null || allPermOrgs.getHasPermOrgs().size()==0) ) {
			this.getView().showErrorNotification(ResManager.loadKDString("没有修改权限！","TaskScanunitListPlugin_1",
					"bos-image-formplugin", new Object[0]));
			args.setCancel(true);
		}
	}

	


	
}
