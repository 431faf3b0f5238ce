/*
 * Wraps the app's group-related HTTP calls on Volley. Each public method builds a URL with
 * UrlBuilder and queues the request through PelnomexApp.addRequest; a matching response listener
 * then turns the JSON into model objects and hands them to the listener set for that operation.
 * Responses are flat JSON objects: an id list or tree names keys whose objects sit at the top
 * level of the same response, so parsing looks objects up by id. Listener fields are read when a
 * response arrives, and a null listener drops the result. loadGroups stores the team in
 * currentTeam for groupListener to filter against.
 */
package com.pelnomex.messagingapp.providers;

import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v4.util.SparseArrayCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.group.GroupModel;
import com.pelnomex.messagingapp.model.group.LPMeta;
import com.pelnomex.messagingapp.model.group.LPNode;
import com.pelnomex.messagingapp.model.group.SubsMeta;
import com.pelnomex.messagingapp.model.group.TeamModel;
import com.pelnomex.messagingapp.model.group.VoiceNoteMeta;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.UrlBuilder;
import com.pelnomex.messagingapp.utils.network.MultipartRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance holds one listener per operation, so two overlapping calls of the same operation
 * report both results to the same listener. A second loadGroups also replaces currentTeam before
 * the first response is parsed. Most load methods check PelnomexUtils.isOnline first and report
 * "Device Offline" synchronously; addMembers, loadVoiceNotes, attachVoiceNote and loadAtsForIII
 * queue their request without that check.
 */
public class GroupProvider {

    private static final String TAG = "GroupProvider";

    /**
     * loadGroups always sends this value as the apiType query parameter; no other method reads it.
     */
    private static final String API_TYPE_TESTING = "testing";
    private static final String PARAM_API_TYPE = "apiType";
    /**
     * Query parameter names, passed to UrlBuilder as the first element of each Pair, with the
     * value as the second.
     */
    private static final String PARAM_BRANCH_ID = "branchIds";
    private static final String PARAM_GROUP_ID = "groupIds";
    private static final String PARAM_ENTITY_ID = "entityId";
    private static final String PARAM_CODE = "code";
    private static final String PARAM_ENTITY_ID_S = "entityIds";
    private static final String PARAM_SBSIDS = "sbsIds";
    /**
     * Keys read from responses: "branches", "groups" and "lessonPlans" hold arrays of ids, and the
     * object for each id is a sibling key in the same response.
     */
    private static final String JSON_KEY_BRANCHES = "branches";
    private static final String JSON_KEY_GROUPS = "groups";
    private static final String JSON_KEY_LES_PLANS = "lessonPlans";
    private static final String JSON_KEY_NODES = "nodes";
    /**
     * Inside a node of the lessonPlans "nodes" tree, "i" holds the id whose top-level object
     * carries the meta, and "c" holds the array of child nodes.
     */
    private static final String JSON_KEY_NODE_ID = "i";
    private static final String JSON_KEY_NODE_CHILD = "c";
    private static final String JSON_KEY_META = "meta";
    private static final String JSON_KEY_STATUS = "status";
    private static final String JSON_KEY_ERROR_MSG = "errMsg";
    private static final String JSON_KEY_BRANCH_ID = "branchId";
    private static final String JSON_KEY_USER_IDS = "userIds";
    private static final String JSON_KEY_VOICE_NOTES = "voiceNotes";
    private static final String JSON_KEY_IS_SUBS_EXPIRE = "isSubsExpire";

    /**
     * Multipart form field names; all three use index 0, so one upload carries exactly one file.
     */
    private static final String FORM_DATA_NAME_FILE_ID = "files[0]['id']";
    private static final String FORM_DATA_NAME_FILE_TYPE = "files[0]['type']";
    private static final String FORM_DATA_NAME_FILE_FILE = "files[0]['file']";
    private static final String FORM_DATA_NAME_JSON = "json";
    private static final String FORM_DATA_FILE_TYPE_AUDIO = "audio";

    /**
     * Keys of the JSON string sent in the "json" form field of attachVoiceNote; "ats" is also read
     * from subscription objects in group and loadAtsForIII responses.
     */
    private static final String JSON_PARAM_KEY_GROUP_ID = "groupId";
    private static final String JSON_PARAM_KEY_USER_ID = "userId";
    private static final String JSON_PARAM_KEY_NID = "nid";
    private static final String JSON_PARAM_KEY_PAGE_NO = "pageNo";
    private static final String JSON_PARAM_KEY_ATS = "ats";

    /**
     * Each listener stays null until its setter runs. The response callbacks read these fields at
     * delivery time, so a listener swapped after a request is queued still gets that request's
     * result.
     */
    private TeamResultListener teamResultListener;
    private GroupResultListener groupResultListener;
    private SingleGroupResultListener singleGroupResultListener;
    private LesPlansResultListener lesPlansResultListener;
    private SignedUrlResultListener signedUrlResultListener;
    private MemberProfileResultListener memberProfileResultListener;
    private JoinGroupResultListener joinGroupResultListener;
    private AddMemberResultListener addMemberResultListener;
    private LoadVoiceNotesResultListener loadVoiceNotesResultListener;
    private LoadAtsForIIIResultListener loadAtsForIIIResultListener;

    private AddVoiceNoteResultListener addVoiceNoteResultListener;
    private LoadUserJoinInfoResultListener loadUserJoinInfoResultListener;
    /**
     * Written only by loadGroups, and only when online, then read by groupListener. Its
     * getChildren() order sets the order of the groups delivered to groupResultListener.
     */
    private TeamModel currentTeam;

    /**
     * Each setter returns this so calls can be chained, e.g. new
     * GroupProvider().setTeamResultListener(a).setGroupResultListener(b).
     */
    public GroupProvider setTeamResultListener(TeamResultListener teamResultListener) {
        this.teamResultListener = teamResultListener;
        return this;
    }

    public GroupProvider setGroupResultListener(GroupResultListener groupResultListener) {
        this.groupResultListener = groupResultListener;
        return this;
    }

    public GroupProvider setSingleGroupResultListener(SingleGroupResultListener singleGroupResultListener) {
        this.singleGroupResultListener = singleGroupResultListener;
        return this;
    }

    public GroupProvider setLesPlansResultListener(LesPlansResultListener lesPlansResultListener) {
        this.lesPlansResultListener = lesPlansResultListener;
        return this;
    }

    public GroupProvider setSignedUrlResultListener(SignedUrlResultListener signedUrlResultListener) {
        this.signedUrlResultListener = signedUrlResultListener;
        return this;
    }

    public GroupProvider setMemberProfileResultListener(MemberProfileResultListener memberProfileResultListener) {
        this.memberProfileResultListener = memberProfileResultListener;
        return this;
    }

    public GroupProvider setJoinGroupResultListener(JoinGroupResultListener joinGroupResultListener) {
        this.joinGroupResultListener = joinGroupResultListener;
        return this;
    }

    public GroupProvider setAddMemberResultListener(AddMemberResultListener addMemberResultListener) {
        this.addMemberResultListener = addMemberResultListener;
        return this;
    }

    public GroupProvider setLoadVoiceNotesResultListener(LoadVoiceNotesResultListener loadVoiceNotesResultListener) {
        this.loadVoiceNotesResultListener = loadVoiceNotesResultListener;
        return this;
    }

    public GroupProvider setAddVoiceNoteResultListener(AddVoiceNoteResultListener addVoiceNoteResultListener) {
        this.addVoiceNoteResultListener = addVoiceNoteResultListener;
        return this;
    }

    public GroupProvider setLoadUserJoinInfoResultListener(LoadUserJoinInfoResultListener loadUserJoinInfoResultListener) {
        this.loadUserJoinInfoResultListener = loadUserJoinInfoResultListener;
        return this;
    }

    public GroupProvider setLoadAtsForIIIResultListener(LoadAtsForIIIResultListener loadAtsForIIIResultListener) {
        this.loadAtsForIIIResultListener = loadAtsForIIIResultListener;
        return this;
    }

    /**
     * For {"branches":["b1","b2"],"b1":{...},"b2":{...}}, this builds two TeamModels in array
     * order. A missing sibling object throws JSONException, which is only printed, so neither the
     * success nor the error callback runs.
     */
    private Response.Listener<JSONObject> teamListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            final ArrayList<TeamModel> teamModels = new ArrayList<>();
            try {

                JSONArray jsonArray = response.getJSONArray(JSON_KEY_BRANCHES);
                for (int i = 0; i < jsonArray.length(); i++) {
                    teamModels.add(TeamModel.fromJson(response.getJSONObject(jsonArray.getString(i))));
                }
                if (teamResultListener != null) {
                    teamResultListener.onTeamResultSuccess(teamModels);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Network or HTTP failures are forwarded unchanged as the VolleyError.
     */
    private Response.ErrorListener teamErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (teamResultListener != null) {
                teamResultListener.onTeamResultError(error);
            }
        }
    };
    /**
     * Only the first id in "groups" is used. If the response has no object under that id (a group
     * the user is not in), the error callback runs.
     */
    private Response.Listener<JSONObject> singleGroupListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // An empty "groups" array makes getString(0) throw JSONException, which is only
                // printed, so no callback runs.
                String groupId = response.getJSONArray(JSON_KEY_GROUPS).getString(0);
                if (response.has(groupId)) {
                    GroupModel groupModel = GroupModel.fromJson(response.getJSONObject(groupId));
                    if (singleGroupResultListener != null) {
                        singleGroupResultListener.onSingleGroupResultSuccess(groupModel);
                    }
                } else if (singleGroupResultListener != null) {
                    // The error message carries the requested id, e.g. "No group g7", so callers
                    // can tell a missing group from a network failure.
                    singleGroupResultListener.onSingleGroupResultError(new VolleyError("No group " + groupId));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    private Response.ErrorListener singleGroupErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (singleGroupResultListener != null) {
                singleGroupResultListener.onSingleGroupResultError(error);
            }
        }
    };

    /**
     * Filters the response by currentTeam's children rather than by the response's own keys, so
     * the ids and models stay parallel lists in the team's order. For children [g1,g2,g3] and a
     * response with g1 and g3, groupIds is [g1,g3] and groupModels holds their two models at the
     * same indexes.
     */
    private Response.Listener<JSONObject> groupListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            final ArrayList<GroupModel> groupModels = new ArrayList<>();
            final ArrayList<String> groupIds = new ArrayList<>();
            try {
                // currentTeam must be non-null here; it is set by the loadGroups call that queued
                // this request.
                for (String groupId : currentTeam.getChildren()) {
                    if (response.has(groupId)){
                        groupIds.add(groupId);
                        GroupModel groupModel = GroupModel.fromJson(response.getJSONObject(groupId));
                        // Only for the III app, a non-admin member and a group with a subscription
                        // id: the subscription id is another top-level key, and its object must
                        // hold "ats", "isSubsExpire" and "meta". Any of them missing throws
                        // JSONException and drops the whole list without a callback.
                        if (PelnomexUtils.isIiiApp() && !groupModel.isUserAdmin() && groupModel.getSubscriptionId()!=null){
                            // "ats" is in milliseconds and is stored as minutes through
                            // PelnomexUtils.millisToMins.
                            groupModel.setTimeSpendMins(PelnomexUtils.millisToMins(response.getJSONObject(groupModel.getSubscriptionId()).getLong(JSON_PARAM_KEY_ATS)));
                            boolean isSubsExpire = response.getJSONObject(groupModel.getSubscriptionId()).getBoolean(JSON_KEY_IS_SUBS_EXPIRE);
                            SubsMeta subsMeta = SubsMeta.fromJson(response.getJSONObject(groupModel.getSubscriptionId()).getJSONObject(JSON_KEY_META));
                            // The expiry flag sits beside "meta" rather than inside it, so it is
                            // set on the SubsMeta after fromJson builds it.
                            subsMeta.setSubsExpire(isSubsExpire);
                            groupModel.setSubsMeta(subsMeta);
                        }
                        groupModels.add(groupModel);
                    }
                }
                if (groupResultListener != null) {
                    groupResultListener.onGroupResultSuccess(groupIds, groupModels);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    private Response.ErrorListener groupErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (groupResultListener != null) {
                groupResultListener.onGroupResultError(error);
            }
        }
    };

    /**
     * The response maps user ids to longs, and only the entry for the signed-in user
     * (PelnomexApp.userId()) is read. If that key is missing, getLong throws, the exception is
     * printed and no callback runs.
     */
    private Response.Listener<JSONObject> userJoinInfoListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                long joinAt= response.getLong(PelnomexApp.userId());
                if (loadUserJoinInfoResultListener!=null){
                    loadUserJoinInfoResultListener.onLoadUserJoinInfoResultSuccess(joinAt);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    private Response.ErrorListener userJoinInfoListenerErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (loadUserJoinInfoResultListener !=null){
                loadUserJoinInfoResultListener.onLoadUserJoinInfoResultError(error);
            }
        }
    };

    /**
     * Only the first id in "lessonPlans" is used. That plan's "nodes" array gives the top-level
     * nodes, and each is built with the whole response passed along, so generateNode can look up
     * node ids at any depth.
     */
    private Response.Listener<JSONObject> lesPlansListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                JSONObject planObject = response.getJSONObject(response.getJSONArray(JSON_KEY_LES_PLANS).getString(0));
                JSONArray nodesArray = planObject.getJSONArray(JSON_KEY_NODES);


                ArrayList<LPNode> topLPNodes = new ArrayList<>();
                for (int i = 0; i < nodesArray.length(); i++) {
                    JSONObject planNodeObj = nodesArray.getJSONObject(i);
                    topLPNodes.add(generateNode(planNodeObj, response));
                }
                if (lesPlansResultListener != null) {
                    lesPlansResultListener.onLesPlansResultSuccess(topLPNodes);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    private Response.ErrorListener lesPlansErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (lesPlansResultListener != null) {
                lesPlansResultListener.onLesPlansResultError(error);
            }
        }
    };


    /**
     * When offline, the error callback runs synchronously before this method returns. When online,
     * the team list arrives later on Volley's delivery thread.
     */
    public void loadTeams(String userId) {
        if (PelnomexUtils.isOnline()) {
            PelnomexApp.addRequest(new JsonObjectRequest(Request.Method.GET, UrlBuilder.build(UrlBuilder.Resource.LOAD_TEAM_FOR_USER, userId), new JSONObject(), teamListener, teamErrorListener));
        } else if (teamResultListener != null) {
            teamResultListener.onTeamResultError(new VolleyError("Device Offline"));
        }
    }

    /**
     * currentTeam is assigned before the request is queued so that groupListener can read it. The
     * team id goes in as branchIds, and userId is given to UrlBuilder alongside the query pairs.
     */
    public void loadGroups(String userId, TeamModel teamModel) {
        if (PelnomexUtils.isOnline()) {
            currentTeam=teamModel;
            List<Pair<String, String>> queryParams = new ArrayList<>();
            queryParams.add(new Pair<>(PARAM_BRANCH_ID, teamModel.getId()));
            queryParams.add(new Pair<>(PARAM_API_TYPE, API_TYPE_TESTING));
            PelnomexApp.addRequest(new JsonObjectRequest(Request.Method.GET, UrlBuilder.build(UrlBuilder.Resource.LOAD_GROUP_FOR_USER, queryParams, userId), new JSONObject(), groupListener, groupErrorListener));
        } else if (groupResultListener != null) {
            groupResultListener.onGroupResultError(new VolleyError("Device Offline"));
        }
    }

    /**
     * Uses the same resource as loadGroups but filters by groupIds and leaves currentTeam alone,
     * so it does not disturb a pending loadGroups.
     */
    public void loadSingleGroup(String userId, String groupId) {
        if (PelnomexUtils.isOnline()) {
            List<Pair<String, String>> queryParams = new ArrayList<>();
            queryParams.add(new Pair<>(PARAM_GROUP_ID, groupId));
            PelnomexApp.addRequest(new JsonObjectRequest(Request.Method.GET, UrlBuilder.build(UrlBuilder.Resource.LOAD_GROUP_FOR_USER, queryParams, userId), new JSONObject(), singleGroupListener, singleGroupErrorListener));
        } else if (singleGroupResultListener != null) {
            singleGroupResultListener.onSingleGroupResultError(new VolleyError("Device Offline"));
        }
    }

    /**
     * groupId goes to UrlBuilder; the result is the value stored under the current user's id,
     * passed on as a long.
     */
    public void loadUserJoinInfo(String groupId){
        if (PelnomexUtils.isOnline()) {
            PelnomexApp.addRequest(new JsonObjectRequest(Request.Method.GET, UrlBuilder.build(UrlBuilder.Resource.LOAD_USER_JOIN, groupId), new JSONObject(), userJoinInfoListener, userJoinInfoListenerErrorListener));
        } else if (loadUserJoinInfoResultListener != null) {
            loadUserJoinInfoResultListener.onLoadUserJoinInfoResultError(new VolleyError("Device Offline"));
        }
    }

    public void loadLessonPlans(String groupId) {
        if (PelnomexUtils.isOnline()) {
            PelnomexApp.addRequest(new JsonObjectRequest(Request.Method.GET, UrlBuilder.build(UrlBuilder.Resource.LOAD_LP_FOR_GROUP, groupId), new JSONObject(), lesPlansListener, lesPlansErrorListener));
        } else if (lesPlansResultListener != null) {
            lesPlansResultListener.onLesPlansResultError(new VolleyError("Device Offline"));
        }
    }

    /**
     * Both arguments may be null and are handed to UrlBuilder.buildSignedUrl in blob, urlPath
     * order. The response body is passed to the listener as the signed URL string without parsing.
     */
    public void signUrl(@Nullable String urlPath, @Nullable String blob) {
        if (PelnomexUtils.isOnline()) {
            PelnomexApp.addRequest(new StringRequest(Request.Method.GET, UrlBuilder.buildSignedUrl(blob, urlPath), new Response.Listener
                    <String>() {
                @Override
                public void onResponse(String response) {
                    if (signedUrlResultListener != null) {
                        signedUrlResultListener.onSingedUrlSuccess(response);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (signedUrlResultListener != null) {
                        signedUrlResultListener.onSingedUrlError(volleyError);
                    }
                }
            }));
        } else if (signedUrlResultListener != null) {
            signedUrlResultListener.onSingedUrlError(new VolleyError("Device Offline"));
        }
    }

    /**
     * Sends the group id as entityId. The response maps ids to objects whose "meta" is parsed into
     * a UserModel. When no listener is set at delivery time, nothing is parsed.
     */
    public void loadGroupMembers(String groupId, final boolean shouldExcludeCurrentUser) {
        if (PelnomexUtils.isOnline()) {
            List<Pair<String, String>> queryParams = new ArrayList<>();
            queryParams.add(new Pair<>(PARAM_ENTITY_ID, groupId));
            PelnomexApp.addRequest(new JsonObjectRequest(Request.Method.GET, UrlBuilder.build(UrlBuilder.Resource.LOAD_PROFILE, queryParams, null), null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (memberProfileResultListener != null) {
                        HashMap<String, UserModel> memberModels = new HashMap<>();
                        // Keys are visited in JSONObject iteration order, but the result is a map,
                        // so order is not kept.
                        for (Iterator<String> iter = response.keys(); iter.hasNext(); ) {
                            String id = iter.next();

                            // exclude current user id if requested by caller
                            if (shouldExcludeCurrentUser
                                    && PelnomexApp.userModel() != null
                                    && id.equals(PelnomexApp.userModel().getId())) {
                                continue;
                            }

                            // A malformed entry is skipped by this per-entry catch while the other
                            // members are still collected.
                            try {
                                JSONObject itemObj = response.getJSONObject(id);
                                UserModel userModel = UserModel.fromJson(itemObj.getJSONObject(JSON_KEY_META));
                                // The map key is the id from the parsed meta, not the response
                                // key. Two entries with the same meta id leave only the later one.
                                memberModels.put(userModel.getId(), userModel);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs even when every entry was skipped or excluded, delivering an empty
                        // map rather than an error.
                        memberProfileResultListener.onMemberProfileResultSuccess(memberModels);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (memberProfileResultListener != null) {
                        memberProfileResultListener.onMemberProfileResultError(error);
                    }
                }
            }));
        } else if (memberProfileResultListener != null) {
            memberProfileResultListener.onMemberProfileResultError(new VolleyError("Device Offline"));
        }
    }

    /**
     * The join code travels as the code query parameter, and the reply is interpreted through
     * Constants.JOIN_GROUP_STATUS.
     */
    public void joinGroup(String joinCode) {
        if (PelnomexUtils.isOnline()) {
            List<Pair<String, String>> queryParams = new ArrayList<>();
            queryParams.add(new Pair<>(PARAM_CODE, joinCode));
            PelnomexApp.addRequest(new JsonObjectRequest(Request.Method.GET, UrlBuilder.build(UrlBuilder.Resource.JOIN_GROUP, queryParams, null), null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (joinGroupResultListener != null) {
                        try {
                            // valueOf matches the status string to a constant name exactly and by
                            // case. An unknown or differently cased value throws
                            // IllegalArgumentException, which is reported through the error
                            // callback.
                            Constants.JOIN_GROUP_STATUS status = Constants.JOIN_GROUP_STATUS.valueOf(response.getString(JSON_KEY_STATUS));
                            // "branchId" is read only when the status is success, so for any other
                            // status the listener gets a null groupId. A success reply without
                            // "branchId" ends in the error callback.
                            String groupId = (status == Constants.JOIN_GROUP_STATUS.success) ? response.getString(JSON_KEY_BRANCH_ID) : null;
                            joinGroupResultListener.onJoinGroupResultSuccess(status, groupId);
                        } catch (JSONException | IllegalArgumentException e) {
                            e.printStackTrace();
                            if (joinGroupResultListener != null) {
                                joinGroupResultListener.onJoinGroupResultError(new VolleyError(e));
                            }
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (joinGroupResultListener != null) {
                        joinGroupResultListener.onJoinGroupResultError(error);
                    }
                }
            }));
        } else if (joinGroupResultListener != null) {
            joinGroupResultListener.onJoinGroupResultError(new VolleyError("Device Offline"));
        }
    }

    /**
     * Posts a JSON body such as {"entityId":"g1","userIds":["u1","u2"]}. Errors reach the listener
     * as display strings, not VolleyErrors.
     */
    public void addMembers(String groupId, ArrayList<String> userIds) {
        JSONObject jsonRequest = new JSONObject();

        try {
            jsonRequest.put(PARAM_ENTITY_ID, groupId);
            jsonRequest.putOpt(JSON_KEY_USER_IDS, new JSONArray(userIds));
        } catch (JSONException e) {
            e.printStackTrace();

            // return default error
            if (addMemberResultListener != null) {
                addMemberResultListener.onAddMemberResultError(PelnomexApp.getPelnomexString(R.string.load_data_error));
            }
        }

        PelnomexApp.addRequest(new JsonObjectRequest(Request.Method.POST, UrlBuilder.build(UrlBuilder.Resource.ADD_MEMBER), jsonRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // send server error if any
                    if (!response.getString(JSON_KEY_STATUS).equalsIgnoreCase("Success")) {
                        String errMsg = response.getString(JSON_KEY_ERROR_MSG);
                        if (addMemberResultListener != null) {
                            addMemberResultListener.onAddMemberResultError(errMsg);
                        }
                    } else {
                        ArrayList<String> addedUserIds = new ArrayList<>();
                        // The ids delivered come from the response, so they list what the server
                        // reports as added and may be fewer than the ids requested.
                        JSONArray addedUserIdsArray = response.getJSONArray(JSON_KEY_USER_IDS);
                        for (int i = 0; i < addedUserIdsArray.length(); i++) {
                            addedUserIds.add(addedUserIdsArray.getString(i));
                        }
                        if (addMemberResultListener != null) {
                            addMemberResultListener.onAddMemberResultSuccess(addedUserIds);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    // return default error
                    if (addMemberResultListener != null) {
                        addMemberResultListener.onAddMemberResultError(PelnomexApp.getPelnomexString(R.string.load_data_error));
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (addMemberResultListener != null) {
                    // The VolleyError is discarded and the listener only receives the localized
                    // load_data_error string.
                    addMemberResultListener.onAddMemberResultError(PelnomexApp.getPelnomexString(R.string.load_data_error));
                }
            }
        }));
    }

    /**
     * Sends pdfNid as entityIds. The response holds pdfNid -> {"voiceNotes": {pageNo: noteId}},
     * and each noteId has its own top-level object with a "meta". When no listener is set at
     * delivery time, nothing is parsed.
     */
    public void loadVoiceNotes(final String pdfNid) {
        List<Pair<String, String>> queryParams = new ArrayList<>();
        queryParams.add(new Pair<>(PARAM_ENTITY_ID_S, pdfNid));
        PelnomexApp.addRequest(new JsonObjectRequest(Request.Method.GET, UrlBuilder.build(UrlBuilder.Resource.LOAD_VOICE_NOTE, queryParams, null), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (loadVoiceNotesResultListener != null) {

                    SparseArrayCompat<VoiceNoteMeta> voiceNoteMetaSparseArray = new SparseArrayCompat<>();
                    try {
                        JSONObject contentJson = response.getJSONObject(pdfNid);
                        JSONObject voiceNotes = contentJson.getJSONObject(JSON_KEY_VOICE_NOTES);

                        // For {"n1":{"voiceNotes":{"3":"v9"}},"v9":{"meta":{...}}}, this puts the
                        // VoiceNoteMeta from v9 at index 3 of the sparse array.
                        for (Iterator<String> iter = voiceNotes.keys(); iter.hasNext(); ) {
                            String pageNo = iter.next();

                            JSONObject itemObj = response.getJSONObject(voiceNotes.getString(pageNo));
                            VoiceNoteMeta voiceNoteMeta = VoiceNoteMeta.fromJson(itemObj.getJSONObject(JSON_KEY_META));
                            // Page keys must be decimal integer strings such as "3", since
                            // Integer.valueOf parses them into the sparse-array index. JSON keys
                            // are unique, so each page holds at most one note.
                            voiceNoteMetaSparseArray.put(Integer.valueOf(pageNo), voiceNoteMeta);
                        }
                        loadVoiceNotesResultListener.onLoadVoiceNotesResultSuccess(voiceNoteMetaSparseArray);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (loadVoiceNotesResultListener != null) {
                            loadVoiceNotesResultListener.onLoadVoiceNotesResultError(new VolleyError(e));
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loadVoiceNotesResultListener != null) {
                    loadVoiceNotesResultListener.onLoadVoiceNotesResultError(error);
                }
            }
        }));
    }

    /**
     * PelnomexApp.userModel() must be non-null here, since its id goes into the JSON part. The file
     * at voiceNoteFilePath is read when Volley builds the body, not when this method is called, so
     * it must still exist then.
     */
    public void attachVoiceNote(final String voiceNoteFilePath, String groupId, String nid, int pageNo) {
        // Built once and captured by getParams, so the multipart "json" field looks like
        // {"groupId":"g1","userId":"u1","nid":"n1","pageNo":2}.
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(JSON_PARAM_KEY_GROUP_ID, groupId);
            jsonObject.put(JSON_PARAM_KEY_USER_ID, PelnomexApp.userModel().getId());
            jsonObject.put(JSON_PARAM_KEY_NID, nid);
            jsonObject.put(JSON_PARAM_KEY_PAGE_NO, pageNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MultipartRequest multipartRequest = new MultipartRequest(Request.Method.POST,
                UrlBuilder.build(UrlBuilder.Resource.ADD_VOICE_NOTE),
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        String dataStr;
                        try {
                            // The charset comes from the response Content-Type via
                            // HttpHeaderParser.parseCharset; if the JVM does not support it, the
                            // bytes are decoded with the platform default.
                            dataStr = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        } catch (UnsupportedEncodingException e) {
                            dataStr = new String(response.data);
                        }
                        // Success is decided by the body text alone: only a body equal to
                        // "Success", ignoring case, triggers the success callback. Any other body,
                        // even with a 2xx status, triggers neither callback.
                        if (dataStr.equalsIgnoreCase("Success")) {
                            if (addVoiceNoteResultListener != null) {
                                addVoiceNoteResultListener.onAddVoiceNoteResultSuccess();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (addVoiceNoteResultListener != null) {
                            addVoiceNoteResultListener.onAddVoiceNoteResultError(error);
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The file id "0" and type "audio" are fixed values that sit beside the file part
                // under the same files[0] prefix.
                params.put(FORM_DATA_NAME_FILE_ID, "0");
                params.put(FORM_DATA_NAME_FILE_TYPE, FORM_DATA_FILE_TYPE_AUDIO);
                params.put(FORM_DATA_NAME_JSON, jsonObject.toString());

                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() throws AuthFailureError {
                Map<String, DataPart> params = new HashMap<>();
                File f = new File(voiceNoteFilePath);

                // The whole file is read into memory as the part body. The MIME type is derived
                // from the path, and the part's file name is the last path segment.
                params.put(FORM_DATA_NAME_FILE_FILE, new DataPart(f.getName(), PelnomexUtils.readFileBytes(f), PelnomexUtils.getMIMEType(voiceNoteFilePath)));

                return params;
            }
        };

        // 20000 ms is the socket timeout. With a retry count of -1, Volley's attempt check
        // (current count <= max) fails after the first timeout, so the upload is never retried.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
                -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        PelnomexApp.addRequest(multipartRequest);
    }

    /**
     * Sends sbsId as sbsIds and reads "ats" from the object under that id, passing it on in
     * milliseconds. groupListener, by contrast, converts the same field to minutes.
     */
    public void loadAtsForIII(final String sbsId) {
        List<Pair<String, String>> queryParams = new ArrayList<>();
        queryParams.add(new Pair<>(PARAM_SBSIDS, sbsId));
        PelnomexApp.addRequest(new JsonObjectRequest(Request.Method.GET, UrlBuilder.build(UrlBuilder.Resource.LOAD_ATS_FOR_III, queryParams, null), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (loadAtsForIIIResultListener != null) {

                    try {
                        // A missing sbsId object or "ats" field ends in the error callback with
                        // the JSONException wrapped in a VolleyError.
                        JSONObject sbsObject = response.getJSONObject(sbsId);
                        long timeSpentMillis = sbsObject.getLong(JSON_PARAM_KEY_ATS);

                        loadAtsForIIIResultListener.onLoadAtsForIIIResultSuccess(timeSpentMillis);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (loadAtsForIIIResultListener != null) {
                            loadAtsForIIIResultListener.onLoadAtsForIIIResultError(new VolleyError(e));
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loadAtsForIIIResultListener != null) {
                    loadAtsForIIIResultListener.onLoadAtsForIIIResultError(error);
                }
            }
        }));
    }

    /**
     * Builds one node and, for folders, its subtree by recursion, so the recursion depth follows
     * the depth of the "c" nesting. Meta always comes from the top-level object named by the
     * node's "i", found in responseObj.
     */
    private LPNode generateNode(JSONObject nodeObj, JSONObject responseObj) throws JSONException {
        LPNode lpNode = new LPNode();
        LPMeta lpMeta = LPMeta.fromJson(responseObj.getJSONObject(nodeObj.getString(JSON_KEY_NODE_ID)).getJSONObject(JSON_KEY_META));
        // The meta is set before isFolder() is asked, so the folder decision is made with the meta
        // in place.
        lpNode.setMeta(lpMeta);

        if (lpNode.isFolder()) {
            // A folder must carry a "c" array, or getJSONArray throws and the whole lessonPlans
            // load is dropped. An empty array gives an empty sub-node list, not null.
            JSONArray nodesArray = nodeObj.getJSONArray(JSON_KEY_NODE_CHILD);
            ArrayList<LPNode> subNodes = new ArrayList<>();

            if (nodesArray.length() > 0) {
                for (int i = 0; i < nodesArray.length(); i++) {
                    JSONObject planNodeObj = nodesArray.getJSONObject(i);
                    subNodes.add(generateNode(planNodeObj, responseObj));
                }
            }
            lpNode.setSubNodes(subNodes);
        } else {
            // number of questions is the child count of a non-folder node
            if (nodeObj.has(JSON_KEY_NODE_CHILD)) {
                // For a non-folder {"i":"x","c":[{},{},{}]}, the question count is 3. Without "c",
                // the count keeps whatever LPMeta.fromJson set.
                lpMeta.setNoOfQuestions(nodeObj.getJSONArray(JSON_KEY_NODE_CHILD).length());
                lpNode.setMeta(lpMeta);
            }
        }
        return lpNode;
    }

    /**
     * Receives the teams parsed from "branches", in array order, or the failure.
     */
    public interface TeamResultListener {
        void onTeamResultSuccess(ArrayList<TeamModel> teamModels);

        void onTeamResultError(VolleyError error);
    }

    /**
     * groupIds.get(k) is the id of groupModels.get(k); both lists follow the order of
     * currentTeam's children.
     */
    public interface GroupResultListener {
        void onGroupResultSuccess(ArrayList<String> groupIds,ArrayList<GroupModel> groupModels);

        void onGroupResultError(VolleyError error);
    }

    /**
     * The error callback also fires when the response lacks the requested group, carrying a "No
     * group <id>" message.
     */
    public interface SingleGroupResultListener {
        void onSingleGroupResultSuccess(GroupModel groupModels);

        void onSingleGroupResultError(VolleyError error);
    }

    /**
     * Receives the top-level nodes of the first plan; deeper levels hang off each LPNode's
     * sub-nodes.
     */
    public interface LesPlansResultListener {
        void onLesPlansResultSuccess(ArrayList<LPNode> topLPNodes);

        void onLesPlansResultError(VolleyError error);
    }

    /**
     * Receives the raw response body as the signed URL.
     */
    public interface SignedUrlResultListener {
        void onSingedUrlSuccess(String singedUrlString);

        void onSingedUrlError(VolleyError error);
    }

    /**
     * The map is keyed by each UserModel's own id and may be empty.
     */
    public interface MemberProfileResultListener {
        void onMemberProfileResultSuccess(HashMap<String, UserModel> memberModels);

        void onMemberProfileResultError(VolleyError error);
    }

    /**
     * groupId is non-null only when status is success.
     */
    public interface JoinGroupResultListener {
        void onJoinGroupResultSuccess(Constants.JOIN_GROUP_STATUS status, @Nullable String groupId);

        void onJoinGroupResultError(VolleyError error);
    }

    /**
     * errorString is either the server's errMsg or the localized load_data_error text, ready to
     * show.
     */
    public interface AddMemberResultListener {
        void onAddMemberResultSuccess(ArrayList<String> addedUserIds);

        void onAddMemberResultError(String errorString);
    }

    /**
     * Sparse-array indexes are page numbers taken from the "voiceNotes" keys.
     */
    public interface LoadVoiceNotesResultListener {
        void onLoadVoiceNotesResultSuccess(SparseArrayCompat<VoiceNoteMeta> voiceNoteMetaSparseArray);

        void onLoadVoiceNotesResultError(VolleyError error);
    }

    /**
     * onAddVoiceNoteResultSuccess fires only for a "Success" body; Volley failures come through
     * the error callback.
     */
    public interface AddVoiceNoteResultListener {
        void onAddVoiceNoteResultSuccess();

        void onAddVoiceNoteResultError(VolleyError error);
    }

    /**
     * joinAt is the long stored under the current user's id in the join-info response.
     */
    public  interface LoadUserJoinInfoResultListener{
        void onLoadUserJoinInfoResultSuccess(long joinAt);

        void onLoadUserJoinInfoResultError(VolleyError error);
    }

    /**
     * timeSpentMillis is the raw "ats" value for the requested sbsId, not converted to minutes.
     */
    public interface LoadAtsForIIIResultListener{
        void onLoadAtsForIIIResultSuccess(long timeSpentMillis);
        void onLoadAtsForIIIResultError(VolleyError error);
    }
}
