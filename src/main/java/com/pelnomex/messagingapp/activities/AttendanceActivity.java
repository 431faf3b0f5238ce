/*
 * Takes and edits attendance of a group's members for one picked day and one slot of that day,
 * shown as a sortable, searchable sheet. The group comes as JSON in the intent, and its slots load
 * through provider callbacks; its members load the same way when none were carried in. Each
 * finished load redraws the sheet. Picking a date filters the loaded slots by a date id, selects
 * the first and requests that slot's record: a non-empty record makes the sheet read-only, while
 * an empty one leaves it open with everyone marked present. Marks live in two maps chosen by
 * isEditing, presentStatus for recorded or fresh marks and presentStatusOnEdit for a working copy,
 * so an update sends only the difference between them.
 */
package com.pelnomex.messagingapp.activities;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.adapters.MemberAttendanceInfoAdapter;
import com.pelnomex.messagingapp.adapters.SlotSpinnerAdapter;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.attendance.SlotMeta;
import com.pelnomex.messagingapp.model.group.GroupModel;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.providers.AttendanceProvider;
import com.pelnomex.messagingapp.providers.GroupProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.rengwuxian.materialedittext.MaterialEditText;

import de.codecrafters.tableview.SortableTableView;
import de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Listens for member and attendance results itself, and is the SlotAttendanceDataSource handed to
 * each sheet adapter, answering isPresent and setPresentStatus.
 */
public class AttendanceActivity extends PelnomexBaseActivity implements
    GroupProvider.MemberProfileResultListener,
    AttendanceProvider.AttendanceApiResultListener,
    MemberAttendanceInfoAdapter.SlotAttendanceDataSource {

  /**
   * The group being shown; set from the intent JSON before any load, and given its members when
   * they arrive.
   */
  GroupModel mGroupModel;
  private AttendanceProvider attendanceProvider;

  MaterialEditText datePicker;
  Spinner slotSpinner;
  Button btnSubmit;
  Button btnCancel;
  private ImageButton ibtnEdit;
  /**
   * Every slot of the group across all dates, as last loaded; updateSlotsForDate picks out those
   * of the picked day.
   */
  private ArrayList<SlotMeta> slots = new ArrayList<>();
  /**
   * Members matching the search text, rebuilt on each non-empty search and shown only while the
   * search box is not empty.
   */
  private ArrayList<UserModel> filteredData;
  /**
   * True between a tap on edit and the end of edit mode; it decides which of the two mark maps
   * setPresentStatus, isPresent and submit use.
   */
  private boolean isEditing;

  private MemberAttendanceInfoAdapter memberAttendanceAdapter;
  private SlotSpinnerAdapter slotSpinnerAdapter;
  SortableTableView sortableTableView;
  MaterialEditText etSearch;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_attendance);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    setTitle(getString(R.string.take_attendance));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle(R.string.take_attendance);
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white);

    slotSpinner = findViewById(R.id.spinner_slot_fillter);
    sortableTableView = findViewById(R.id.sortable_tableview);
    etSearch = findViewById(R.id.et_search);
    datePicker = findViewById(R.id.et_attn_date);
    btnSubmit = findViewById(R.id.btn_attn_submit);
    btnSubmit.setOnClickListener(onSubmitClickListener);
    btnCancel = findViewById(R.id.btn_attn_cancel);
    btnCancel.setOnClickListener(onCancelClickListener);
    ibtnEdit = findViewById(R.id.ibtn_edit);
    ibtnEdit.setOnClickListener(onEditClickListener);
    attendanceProvider = new AttendanceProvider(this);
    etSearch.addTextChangedListener(searchTextChangedListener);
    sortableTableView.setHeaderAdapter(new SimpleTableHeaderAdapter(this,
        new String[] {
            getString(R.string.attn_rollno_header), getString(R.string.attn_name_header),
            getString(R.string.attn_present_header)
        }));

    datePicker.setOnClickListener(onDatePickerClickListener);
    slotSpinner.setOnItemSelectedListener(slotPickerListener);

    // The picked day is held at midnight, so its date id and the comparison in onDateSet ignore
    // the time of day; it starts as today.
    calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    datePicker.setText(String.format(getString(R.string.string_format_for_date),
        calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR)));

    // Slots are requested before members, and loadGroupMembers reads mGroupModel, which
    // loadSlotsForCurrentGroup sets.
    GroupModel groupModel = GroupModel.fromJson(getIntent().getExtras().getString("PARAM_GROUP_DATA_JSON"));
    loadSlotsForCurrentGroup(groupModel);
    loadGroupMembers();

  }

  /**
   * With no slots, a plain adapter shows the no-slot text and slotSpinnerAdapter is nulled, so the
   * selection listener ignores taps and submit stays disabled until a date with slots is picked.
   */
  private void updateSlotsSpinner(ArrayList<SlotMeta> slots) {
    String[] noSlots = getResources().getStringArray(R.array.no_slot_for_selected_date_array);
    if(slots.size() == 0) {
      ArrayAdapter adapter = new ArrayAdapter<>(this, R.layout.item_attendance_slot_filter_option, R.id.tv_option, noSlots);
      slotSpinner.setAdapter(adapter);
      slotSpinnerAdapter = null;
      updateSubmitButton(false);
    } else  {
      slotSpinnerAdapter = new SlotSpinnerAdapter(this, R.layout.item_attendance_slot_filter_option, R.id.tv_option, slots);
      slotSpinner.setAdapter(slotSpinnerAdapter);
      updateSubmitButton(true);
    }

  }

  private void updateSubmitButton(boolean enabled) {
    btnSubmit.setEnabled(enabled);
  }

  /**
   * Keeps the group and starts the slot request, whose answer comes to onLoadSlotsSuccess or
   * onLoadSlotsError. It also records in app state whether the user is admin of this group.
   * Without a logged-in user the app restarts instead.
   */
  private void loadSlotsForCurrentGroup(GroupModel groupModel) {
    if (PelnomexApp.userModel() == null) {
      restartAppOnCrash(true);
      return;
    }
    this.mGroupModel = groupModel;
    showLoader();
    attendanceProvider.loadSlots(mGroupModel.getId());
    PelnomexApp.setSelectedGroupModel(mGroupModel);
    boolean isAdmin = mGroupModel.isUserAdmin();
    PelnomexApp.userModel().setAdmin(isAdmin);
  }

  /**
   * A new adapter is built on each call, whether for a search change, a load or a member result.
   * The previous adapter's read mode is carried over, so redrawing never unlocks a recorded sheet.
   * The name and roll columns get comparators; the presence column gets none.
   */
  private void updateScreen(boolean showFiltered) {
    boolean isReadMode = memberAttendanceAdapter != null ? memberAttendanceAdapter.isReadMode() : false;
    memberAttendanceAdapter = new MemberAttendanceInfoAdapter(this,
        showFiltered ? filteredData : mGroupModel.getOnlyMembers(), isReadMode, this);
    sortableTableView.setDataAdapter(memberAttendanceAdapter);
    // Weights 2, 2 and 1 give roll number and name two fifths of the width each, and the presence
    // column one fifth.
    sortableTableView.setColumnWeight(0, 2);
    sortableTableView.setColumnWeight(1, 2);
    sortableTableView.setColumnWeight(2, 1);
    sortableTableView.setColumnComparator(0, new RollNumberComparator());
    sortableTableView.setColumnComparator(1, new NameComparator());
  }

  Calendar calendar;

  private View.OnClickListener onDatePickerClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The dialog opens on the currently picked day, and days before the group's start date
      // cannot be chosen.
      DatePickerDialog datePickerDialog = new DatePickerDialog(AttendanceActivity.this,
          datePickerLister, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
          calendar.get(Calendar.DAY_OF_MONTH));
      datePickerDialog.getDatePicker().setMinDate(mGroupModel.getMeta().getStartDateInMillis());
      datePickerDialog.show();
    }
  };

  private AdapterView.OnItemSelectedListener slotPickerListener = new AdapterView.OnItemSelectedListener() {
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
      // slotSpinnerAdapter is null while the no-slot placeholder is shown, so its rows never
      // become a slot.
      if (slotSpinnerAdapter != null) {
        pickedSlot = slotSpinnerAdapter.getItem(position);
        loadAttendance();
      }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
  };

  /**
   * Runs after slots load and after each accepted date change. Example: if the picked day has two
   * slots, both fill the spinner and the first one's record is requested. With none, pickedSlot
   * stays null and loadAttendance opens the sheet with submit disabled.
   */
  private void updateSlotsForDate() {
    ArrayList<SlotMeta> slotsForDate = new ArrayList<>();
    for (SlotMeta slotMeta : slots) {
      if (getPickedDateId().equals(slotMeta.getDateId())) {
        slotsForDate.add(slotMeta);
      }
    }
    updateSlotsSpinner(slotsForDate);
    if (slotsForDate.size() > 0) {
      pickedSlot = slotsForDate.get(0);
    }
    loadAttendance();
  }

  private SlotMeta pickedSlot;

  /**
   * Builds the id that slots carry and the server receives: the year, then month and day padded to
   * two digits, so month 5 and day 7 add 05 and 07 after the year. Calendar months count from
   * zero, hence the + 1.
   */
  private String getPickedDateId() {
    return String.format("%d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
        calendar.get(Calendar.DAY_OF_MONTH));
  }

  private DatePickerDialog.OnDateSetListener datePickerLister = new DatePickerDialog.OnDateSetListener() {
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
      // The clone keeps calendar's midnight time fields, so only the date parts differ from now
      // below; a day one ahead gives a negative difference.
      Calendar picked = (Calendar) calendar.clone();
      picked.set(year, month, dayOfMonth);
      Calendar now = Calendar.getInstance();
      now.set(Calendar.HOUR_OF_DAY, 0);
      now.set(Calendar.MINUTE, 0);
      now.set(Calendar.SECOND, 0);
      now.set(Calendar.MILLISECOND, 0);
      long timeDifference = now.getTimeInMillis() - picked.getTimeInMillis();
      // Zero or more means the picked day is today or earlier. A future day is refused and the
      // shown date, slot and sheet stay as they were.
      if (timeDifference >= 0) {
        // The slot and the presence marks belong to the previous date, so both are cleared.
        pickedSlot = null;
        resetPresentStatus();
        calendar = picked;
        // The dialog's month counts from zero, hence month + 1 in the shown text.
        AttendanceActivity.this.datePicker.setText(String.format(getString(R.string.string_format_for_date), dayOfMonth, month + 1, year));
        updateSlotsForDate();
      } else {
        PelnomexUtils.showToast(R.string.date_cannot_be_in_future, true);
      }

    }
  };

  /**
   * With a slot, this requests its record, whose answer comes to onLoadAttendanceSuccess or
   * onLoadAttendanceError; submit is enabled again since an earlier load error may have disabled
   * it. Without a slot, the sheet is opened for editing.
   */
  private void loadAttendance() {
    if (pickedSlot != null) {
      showLoader();
      attendanceProvider.loadAttendance(getPickedDateId(), mGroupModel.getId(), pickedSlot.getId());
      btnSubmit.setEnabled(true);
    } else {
      switchReadOnlyMode(false);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The home button shows a close icon and ends the activity without saving.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Members carried in the group JSON are used as they are. Otherwise they are fetched, and the
   * answer goes to onMemberProfileResultSuccess, which hides the loader.
   */
  private void loadGroupMembers() {
    showLoader();
    GroupProvider gProvider = new GroupProvider();
    if (mGroupModel.getOnlyMembers().size() <= 0) {
      gProvider.setMemberProfileResultListener(this).loadGroupMembers(mGroupModel.getId(), true);
    } else {
      // Members carried in get the default marks and the sheet, as loaded ones do.
      resetPresentStatus();
      updateScreen(false);
      hideLoader();
    }
  }

  @Override
  public void onLoadSlotsSuccess(ArrayList<SlotMeta> slots) {
    // Replaces the whole slot list; the spinner and picked slot then follow for the current date.
    this.slots = slots;
    updateSlotsForDate();
    hideLoader();
  }

  @Override
  public void onLoadAttendanceSuccess(ArrayList<String> presentMembers) {
    // While editing this is the saved update's answer: the edit ends and its marks become the
    // shown ones.
    if (isEditing) {
      switchEditMode(false);
    }
    // Edit mode was left first, so these marks land in presentStatus. An empty list means no
    // record, so every member defaults to present. Example: members A, B and C with the list [B]
    // give A absent, B present and C absent, and the non-empty list locks the sheet.
    for (UserModel member : mGroupModel.getOnlyMembers()) {
      setPresentStatus(member.getId(), presentMembers.isEmpty() || presentMembers.contains(member.getId()));
    }
    updateScreen(false);
    switchReadOnlyMode(!presentMembers.isEmpty());
    hideLoader();
  }

  @Override
  public void onSubmitAttendanceSuccess() {
    hideLoader();
    // Locks the sheet, showing the edit button in place of submit.
    switchReadOnlyMode(true);
  }

  /**
   * Does nothing before the first adapter exists. Read-only hides submit and shows the edit
   * button; otherwise the reverse.
   */
  private void switchReadOnlyMode(boolean isReadOnly) {
    if (memberAttendanceAdapter != null) {
      memberAttendanceAdapter.setReadMode(isReadOnly);
      if (isReadOnly) {
        btnSubmit.setVisibility(View.GONE);
        ibtnEdit.setVisibility(View.VISIBLE);
      } else {
        btnSubmit.setVisibility(View.VISIBLE);
        ibtnEdit.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onLoadSlotsError(VolleyError e) {
    // Only the loader is hidden; slots and spinner stay as they were.
    hideLoader();
  }

  @Override
  public void onLoadAttendanceError(VolleyError e) {
    // Without the recorded sheet a submission could overwrite it.
    updateSubmitButton(false);
    PelnomexUtils.showToast(R.string.load_data_error, true);
    hideLoader();
  }

  @Override
  public void onSubmitAttendanceError(VolleyError e) {
    // Marks and edit mode are kept, so the user can submit again.
    PelnomexUtils.showToast(R.string.unable_to_save_attendance, true);
    hideLoader();
  }

  /**
   * Recorded or fresh marks per user id; also the baseline an edit is compared against.
   */
  private HashMap<String, Boolean> presentStatus = new HashMap<>();
  /**
   * Working marks during an edit, refilled from presentStatus on each tap on edit.
   */
  private HashMap<String, Boolean> presentStatusOnEdit = new HashMap<>();

  @Override
  public void setPresentStatus(String userId, boolean isPresent) {
    if (isEditing) {
      presentStatusOnEdit.put(userId, isPresent);
    } else {
      presentStatus.put(userId, isPresent);
    }
  }

  @Override
  public boolean isPresent(String userId) {
    if (isEditing) {
      return presentStatusOnEdit.get(userId);
    }
    return presentStatus.get(userId);
  }

  @Override
  public void onMemberProfileResultSuccess(HashMap<String, UserModel> members) {
    for (Map.Entry<String, UserModel> member : members.entrySet()) {
      // Admin state comes from the group, per member id; only non-admin members get the default
      // present mark here.
      boolean isAdmin = mGroupModel.isUserAdmin(member.getKey());
      member.getValue().setAdmin(isAdmin);

      if (!isAdmin) {
        presentStatus.put(member.getValue().getId(), true);
      }
    }
    // Members are stored, and the group in app state is replaced so it carries them.
    mGroupModel.setMembers(members);
    PelnomexApp.setSelectedGroupModel(mGroupModel);
    updateScreen(false);
    // A sheet that was loaded before the members came is loaded again for them.
    loadAttendance();
    hideLoader();
  }

  @Override
  public void onMemberProfileResultError(VolleyError e) {
    hideLoader();
    e.printStackTrace();
    // Only the offline case gets an alert; any other failure just hides the loader.
    if (e.getMessage() != null && e.getMessage().equalsIgnoreCase("Device Offline")) {
      showOfflineAlert();
    }
  }

  private View.OnClickListener onEditClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // Edits start from the recorded marks, and presentStatus is left as the baseline the submit
      // diff compares with.
      presentStatusOnEdit.putAll(presentStatus);
      switchEditMode(true);
    }
  };

  private View.OnClickListener onSubmitClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {

      // Nothing is sent without a slot for the picked date.
      if (pickedSlot == null) {
        return;
      }

      ArrayList<String> allPresent = new ArrayList<String>();
      ArrayList<String> allAbsent = new ArrayList<String>();

      boolean atleastOnePresent = false;
      // At least one member must be present in the active map, so a sheet with everyone absent
      // shows the error toast.
      for (UserModel member : mGroupModel.getOnlyMembers()) {
        if ((isEditing ? presentStatusOnEdit : presentStatus).get(member.getId())) {
          atleastOnePresent = true;
          break;
        }
      }
      if (!atleastOnePresent) {
        PelnomexUtils.showToast(R.string.submit_attendance_error, true);
        return;
      }

      if (isEditing) {
        // Only members whose status changed during editing are sent
        for (UserModel member : mGroupModel.getOnlyMembers()) {
          String userId = member.getId();
          // Example: A recorded absent and now present goes to allPresent, B recorded present and
          // now absent goes to allAbsent, and an unchanged C goes nowhere.
          if (presentStatusOnEdit.get(userId) && !presentStatus.get(userId)) {
            allPresent.add(userId);
          } else if (!presentStatusOnEdit.get(userId) && presentStatus.get(userId)) {
            allAbsent.add(userId);
          }
        }
      } else {
        // A first submission sends every member, split by mark.
        for (UserModel member : mGroupModel.getOnlyMembers()) {
          boolean isPresent = isPresent(member.getId());
          if (isPresent) {
            allPresent.add(member.getId());
          } else {
            allAbsent.add(member.getId());
          }
        }
      }

      // An edit with no changed member sends nothing.
      if (isEditing && allPresent.isEmpty() && allAbsent.isEmpty()) {
        PelnomexUtils.showToast(R.string.no_changes_to_update, true);
        return;
      }

      showLoader();
      // The usage event carries the same lists, slot and date id as the submission.
      UsageHandler.eventAdmin((isEditing) ? UsageHandler.ADMIN_EVENT_TITLE.SLOT_ATTENDANCE_UPDATE :
          UsageHandler.ADMIN_EVENT_TITLE.SLOT_ATTENDANCE,
          new JSONArray(allPresent), new JSONArray(allAbsent), new Pair<String, String>("groupId",
              mGroupModel.getId()), new Pair<String, String>("groupId", mGroupModel.getId()),
          new Pair<String, String>("clientTime", String.valueOf(PelnomexUtils.currentTimeStamp())),
          new Pair<String, String>("slotId", pickedSlot.getId()),
          new Pair<String, String>("dateId", getPickedDateId()));
      // The answer comes to onSubmitAttendanceSuccess or onSubmitAttendanceError.
      attendanceProvider.submitAttendance(isEditing, getPickedDateId(), mGroupModel.getId(), pickedSlot.getId(), allPresent, allAbsent);
      // Edit mode is left, and a first submission turns read-only, only on success.
    }
  };

  private View.OnClickListener onCancelClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Cancel returns the sheet to presentStatus; the working marks stay in their map until the
      // next tap on edit overwrites them.
      switchEditMode(false);
    }
  };

  /**
   * isEditing changes before switchReadOnlyMode redraws the sheet, so the sheet shows the map of
   * the new mode. Date and slot are locked while editing so the diff stays tied to one slot.
   */
  private void switchEditMode(boolean isEditing) {
    this.isEditing = isEditing;
    switchReadOnlyMode(!isEditing);
    datePicker.setEnabled(!isEditing);
    slotSpinner.setEnabled(!isEditing);
    btnCancel.setVisibility(isEditing ? View.VISIBLE : View.GONE);
  }

  /**
   * Marks every member present in the map of the current mode, after a date change and for members
   * carried in with the group.
   */
  private void resetPresentStatus() {
    for (UserModel member : mGroupModel.getOnlyMembers()) {
      setPresentStatus(member.getId(), true);
    }
  }

  private TextWatcher searchTextChangedListener = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
      // Matching ignores case on both name and roll number, and an empty box shows every member
      // again.
      String searchKey = etSearch.getText().toString().toLowerCase();
      if (!searchKey.isEmpty()) {
        filteredData = new ArrayList<>();
        for (UserModel user : mGroupModel.getOnlyMembers()) {
          // Example: the key a1 matches roll number A12, since both sides are lowercased.
          if (user.getName().toLowerCase().contains(searchKey) || user.getRollNo().toLowerCase().contains(searchKey)) {
            filteredData.add(user);
          }
        }
        updateScreen(true);
      } else {
        updateScreen(false);
      }

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
  };

  /**
   * Plain String order, case-sensitive and character by character, so roll 10 sorts before 9.
   */
  private class RollNumberComparator implements Comparator<UserModel> {
    @Override
    public int compare(UserModel lhs, UserModel rhs) {
      return lhs.getRollNo().compareTo(rhs.getRollNo());
    }
  }

  /**
   * Names sort in String order, so uppercase letters come before lowercase ones.
   */
  private class NameComparator implements Comparator<UserModel> {
    @Override
    public int compare(UserModel lhs, UserModel rhs) {
      return lhs.getName().compareTo(rhs.getName());
    }
  }
}
