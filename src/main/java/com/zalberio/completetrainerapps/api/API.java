/*
 * Declares the Retrofit service for the app's backend. Each method describes one HTTP request and
 * returns an unexecuted Call whose payload is wrapped in Envelope. Most calls identify the caller
 * with the user uid and secret as query parameters. getLeaderboardPage, getLeaderboardRankPublic,
 * createUser, getUser, requestEmailAuthCode, createEmailAuthCode, checkLicense and getPrices carry
 * neither. The task classes here run a Call with execute on a worker thread, treat Envelope.status
 * 0 as success, and post the outcome to the main thread.
 */
package com.zalberio.completetrainerapps.api;

import com.zalberio.completetrainerapps.api.data.APICloudSyncData;
import com.zalberio.completetrainerapps.api.data.APICloudSyncStatus;
import com.zalberio.completetrainerapps.api.data.APIUser;
import com.zalberio.completetrainerapps.api.data.CustomProgram;
import com.zalberio.completetrainerapps.api.data.CustomProgramDrillScore;
import com.zalberio.completetrainerapps.api.data.CustomProgramSimpleScore;
import com.zalberio.completetrainerapps.api.data.CustomProgramSimpleUser;
import com.zalberio.completetrainerapps.api.data.LeaderboardEntry;
import com.zalberio.completetrainerapps.api.data.LeaderboardResult;
import com.zalberio.completetrainerapps.api.data.LightCustomProgram;
import com.zalberio.completetrainerapps.api.data.UserLicense;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import unnamed.StringUtils;

/**
 * Retrofit builds the implementation from these annotations. A returned Call sends nothing until
 * execute or enqueue runs, and one Call object can run only once, so a retry needs a new call or a
 * clone.
 */
public interface API {

// Cloud sync

    @GET("cloudSync")
    Call<Envelope<APICloudSyncStatus>> getCloudSyncStatus(
            @Query("user") int userUID,
            @Query("secret") String userSecret,
            @Query("deviceId") String deviceId
    );

    /**
     * The slots value is a single string query parameter, so any set of slots must already be
     * encoded into one string by the caller.
     */
    @GET("cloudSync/data")
    Call<Envelope<List<APICloudSyncData>>> getCloudSyncData(
            @Query("user") int userUID,
            @Query("secret") String userSecret,
            @Query("syncId") int cloudSyncId,
            @Query("slots") String cloudSyncSlots
    );

    /**
     * The list body is converted by whatever converter the Retrofit instance was built with. The
     * datetime, device id and device name travel as query parameters next to the credentials.
     */
    @POST("cloudSync/data")
    Call<Envelope<Object>> uploadCloudSyncData(
            @Body List<APICloudSyncData> data,
            @Query("user") int userUID,
            @Query("secret") String userSecret,
            @Query("datetime") long lastChargedDateTime,
            @Query("deviceId") String deviceId,
            @Query("deviceName") String deviceName
    );

    /**
     * Uses the same syncId query name as getCloudSyncData and the same deviceId and deviceName
     * pair as uploadCloudSyncData.
     */
    @POST("cloudSync/acknowledge")
    Call<Envelope<Object>> acknowledgeCloudSync(
            @Query("user") int userUID,
            @Query("secret") String userSecret,
            @Query("syncId") int cloudSyncId,
            @Query("deviceId") String deviceId,
            @Query("deviceName") String deviceName
    );

// Custom program

    @POST("customPrograms/new")
    Call<Envelope<String>> createCustomProgram(
            @Body CustomProgram program,
            @Query("user") int userUID,
            @Query("secret") String userSecret
    );

    /**
     * The uid fills the customProgramUid path segment. Retrofit URL-encodes path values by
     * default, so a uid containing a slash still stays one segment.
     */
    @POST("customPrograms/{customProgramUid}")
    Call<Envelope<Object>> updateCustomProgram(
            @Body CustomProgram program,
            @Path("customProgramUid") String customProgramUid,
            @Query("user") int userUID,
            @Query("secret") String userSecret
    );

    /**
     * Takes the image data as a string-to-string map body, and the Envelope's data comes back as a
     * String.
     */
    @POST("customPrograms/customImage")
    Call<Envelope<String>> uploadCustomProgramImage(
            @Body Map<String, String> data,
            @Query("user") int userUID,
            @Query("secret") String userSecret
    );

    /**
     * Sends no body; the program is named only by the path segment.
     */
    @DELETE("customPrograms/{customProgramUid}")
    Call<Envelope<Object>> deleteCustomProgram(
            @Path("customProgramUid") String customProgramUid,
            @Query("user") int userUID,
            @Query("secret") String userSecret
    );

    /**
     * Returns the light form of every program. The full CustomProgram for one uid comes from
     * getCustomProgram.
     */
    @GET("customPrograms")
    Call<Envelope<List<LightCustomProgram>>> getCustomPrograms(
            @Query("user") int userUID,
            @Query("secret") String userSecret
    );

    /**
     * Shares its path with updateCustomProgram and deleteCustomProgram; only the HTTP method tells
     * the three apart.
     */
    @GET("customPrograms/{customProgramUid}")
    Call<Envelope<CustomProgram>> getCustomProgram(
            @Path("customProgramUid") String customProgramUid,
            @Query("user") int userUID,
            @Query("secret") String userSecret
    );

// Custom program scores

    @POST("userScores/{customProgramUid}")
    Call<Envelope<Object>> saveUserDrillScores(
            @Body Map<String, CustomProgramDrillScore> drillScores,
            @Path("customProgramUid") String customProgramUid,
            @Query("user") int userUID,
            @Query("secret") String userSecret,
            @Query("scoresSyncId") long scoresSyncId,
            @Query("scoresResetId") long scoresResetId
    );

    /**
     * Same path as saveUserDrillScores, but a GET. It returns the calling user's own scores keyed
     * by string, while getUserDrillScores names a user in the path.
     */
    @GET("userScores/{customProgramUid}")
    Call<Envelope<Map<String, CustomProgramDrillScore>>> getUserScores(
            @Path("customProgramUid") String customProgramUid,
            @Query("user") int userUID,
            @Query("secret") String userSecret
    );

    /**
     * userSUid fills the path and picks whose scores are read, while the user query parameter
     * still identifies the caller. UserDrillScoresTask calls this.
     */
    @GET("userScores/{customProgramUid}/{userUid}")
    Call<Envelope<Map<String, CustomProgramDrillScore>>> getUserDrillScores(
            @Path("customProgramUid") String customProgramUid,
            @Path("userUid") int userSUid,
            @Query("user") int userUID,
            @Query("secret") String userSecret
    );

    /**
     * CustomProgramScoresTask picks this call when both a chapter uid and a drill uid are given.
     */
    @GET("scores/{customProgramUid}/{customProgramChapterUid}/{customProgramDrillUid}")
    Call<Envelope<List<CustomProgramSimpleScore>>> getDrillScores(
            @Path("customProgramUid") String customProgramUid,
            @Path("customProgramChapterUid") String customProgramChapterUid,
            @Path("customProgramDrillUid") String customProgramDrillUid,
            @Query("user") int userUID,
            @Query("secret") String userSecret
    );

    /**
     * CustomProgramScoresTask picks this call when only the chapter uid is set.
     */
    @GET("scores/{customProgramUid}/{customProgramChapterUid}")
    Call<Envelope<List<CustomProgramSimpleScore>>> getCustomProgramChapterScores(
            @Path("customProgramUid") String customProgramUid,
            @Path("customProgramChapterUid") String customProgramChapterUid,
            @Query("user") int userUID,
            @Query("secret") String userSecret
    );

    /**
     * CustomProgramScoresTask picks this call when the chapter uid is null and a drill uid is set.
     */
    @GET("scores/{customProgramUid}/{customProgramDrillUid}")
    Call<Envelope<List<CustomProgramSimpleScore>>> getProgramDrillScores(
            @Path("customProgramUid") String customProgramUid,
            @Path("customProgramDrillUid") String customProgramDrillUid,
            @Query("user") int userUID,
            @Query("secret") String userSecret
    );

    /**
     * CustomProgramScoresTask falls back to this call when both the chapter and drill uids are
     * null.
     */
    @GET("scores/{customProgramUid}")
    Call<Envelope<List<CustomProgramSimpleScore>>> getCustomProgramScores(
            @Path("customProgramUid") String customProgramUid,
            @Query("user") int userUID,
            @Query("secret") String userSecret
    );

// Custom program scores sync

    @POST("user/scoreEvents")
    Call<Envelope<Object>> addUserScoreEvents(
            @Body String scoreEvents,
            @Query("user") int userUID,
            @Query("secret") String userSecret);

// Custom program users

    @POST("customPrograms/{customProgramUid}/removeUsers")
    Call<Envelope<Object>> removeCustomProgramUsers(
            @Body List<String> userUids,
            @Path("customProgramUid") String customProgramUid,
            @Query("user") int userUID,
            @Query("secret") String userSecret
    );

    /**
     * Users come back as simplified entries, and removeCustomProgramUsers later takes their uids
     * as strings.
     */
    @GET("customPrograms/{customProgramUid}/users")
    Call<Envelope<List<CustomProgramSimpleUser>>> getCustomProgramUsers(
            @Path("customProgramUid") String customProgramUid,
            @Query("user") int userUID,
            @Query("secret") String userSecret
    );

    /**
     * The body is the list of program uids in the wanted order.
     */
    @POST("customPrograms/sortOrder")
    Call<Envelope<Object>> setCustomProgramSortOrder(
            @Body List<String> sortedUids,
            @Query("user") int userUID,
            @Query("secret") String userSecret
    );

// Group school

    @POST("join")
    Call<Envelope<Object>> joinGroup(
            @Body String joinCode,
            @Query("user") int userUID,
            @Query("secret") String userSecret,
            @Query("paid") int paid
    );

    /**
     * The school is named only by the path segment; the body is empty.
     */
    @POST("user/leaveSchool/{schoolUid}")
    Call<Envelope<Object>> leaveSchool(
            @Path("schoolUid") String schoolUid,
            @Query("user") int userUID,
            @Query("secret") String userSecret
    );

// Leaderboard

    @POST("leaderboards")
    Call<Envelope<Object>> submitLeaderboardScore(
            @Body String leaderboardScores,
            @Query("user") int userUID,
            @Query("secret") String userSecret
    );

    /**
     * node0 to node3 and scoringVersion become five path segments. school, resultsPerPage and page
     * are int queries, so they are sent on every request.
     */
    @GET("leaderboards/{node0}/{node1}/{node2}/{node3}/{scoringVersion}")
    Call<Envelope<LeaderboardResult>> getLeaderboard(
            @Path("node0") int node0,
            @Path("node1") int node1,
            @Path("node2") int node2,
            @Path("node3") int node3,
            @Path("scoringVersion") int scoringVersion,
            @Query("user") int userUID,
            @Query("secret") String userSecret,
            @Query("school") int schoolUID,
            @Query("resultsPerPage") int resultsPerPage,
            @Query("page") int page
    );

    /**
     * Uses the same URL template as getLeaderboard but sends only the paging values, with no user,
     * secret or school.
     */
    @GET("leaderboards/{node0}/{node1}/{node2}/{node3}/{scoringVersion}")
    Call<Envelope<LeaderboardResult>> getLeaderboardPage(
            @Path("node0") int node0,
            @Path("node1") int node1,
            @Path("node2") int node2,
            @Path("node3") int node3,
            @Path("scoringVersion") int scoringVersion,
            @Query("resultsPerPage") int resultsPerPage,
            @Query("page") int page
    );

    /**
     * userUid in the path names whose rank is wanted; the user query parameter is the caller.
     */
    @GET("leaderboards/rank/{userUid}/{node0}/{node1}/{node2}/{node3}/{scoringVersion}")
    Call<Envelope<LeaderboardEntry>> getLeaderboardRank(
            @Path("userUid") int userUid,
            @Path("node0") int node0,
            @Path("node1") int node1,
            @Path("node2") int node2,
            @Path("node3") int node3,
            @Path("scoringVersion") int scoringVersion,
            @Query("user") int userUID,
            @Query("secret") String userSecret,
            @Query("school") int schoolUID
    );

    /**
     * Uses the same path as getLeaderboardRank with no credentials or school query.
     */
    @GET("leaderboards/rank/{userUid}/{node0}/{node1}/{node2}/{node3}/{scoringVersion}")
    Call<Envelope<LeaderboardEntry>> getLeaderboardRankPublic(
            @Path("userUid") int userUid,
            @Path("node0") int node0,
            @Path("node1") int node1,
            @Path("node2") int node2,
            @Path("node3") int node3,
            @Path("scoringVersion") int scoringVersion
    );

    /**
     * LeaderboardsEnabledTask maps its boolean to 1 or 0 for this int body.
     */
    @POST("user/leaderboardsEnabled")
    Call<Envelope<Object>> setLeaderboardsEnabled(
            @Body int enabled,
            @Query("user") int userUID,
            @Query("secret") String userSecret
    );

//  User

    @POST("user")
    Call<Envelope<APIUser>> createUser(
            @Body Map<String, String> data
    );

    /**
     * Retrofit leaves out a query parameter whose value is null, so any of token, email and name
     * can be omitted from the request.
     */
    @GET("user")
    Call<Envelope<APIUser>> getUser(
            @Query("token") String token,
            @Query("email") String email,
            @Query("name") String name
    );

    /**
     * Reads the stored user record; updateUserData writes it and returns the same APIUser type.
     */
    @GET("user/data")
    Call<Envelope<APIUser>> getUserData(
            @Query("user") int userUID,
            @Query("secret") String userSecret
    );

    /**
     * The changed fields go as a string map body, and the updated user comes back in data.
     */
    @POST("user/data")
    Call<Envelope<APIUser>> updateUserData(
            @Body Map<String, String> data,
            @Query("user") int userUID,
            @Query("secret") String userSecret
    );

    /**
     * Takes its input as a map body and returns an APIUser, unlike createEmailAuthCode, which
     * takes a bare email string.
     */
    @POST("emailAuthCode")
    Call<Envelope<APIUser>> requestEmailAuthCode(
            @Body Map<String, String> data
    );

    /**
     * The email is the whole request body, with no credentials.
     */
    @POST("emailAuthCode/create")
    Call<Envelope<Object>> createEmailAuthCode(
            @Body String email
    );

    /**
     * The license is sent as a UserLicense body together with the caller's credentials.
     */
    @POST("user/license")
    Call<Envelope<Object>> addUserLicense(
            @Body UserLicense userLicense,
            @Query("user") int userUID,
            @Query("secret") String userSecret
    );

    /**
     * Takes a UserLicense body, like addUserLicense and checkLicense, whatever the parameter is
     * called.
     */
    @POST("user/license/cancel")
    Call<Envelope<Object>> cancelLicense(
            @Body UserLicense userID,
            @Query("user") int userUID,
            @Query("secret") String userSecret
    );

    /**
     * Sends only the license body, without user or secret.
     */
    @POST("licenseCheck")
    Call<Envelope<Object>> checkLicense(
            @Body UserLicense userID
    );

    /**
     * The new name is the whole string body.
     */
    @POST("user/name")
    Call<Envelope<Object>> updateUserName(
            @Body String userName,
            @Query("user") int userUID,
            @Query("secret") String userSecret
    );

    /**
     * Sends no body; the credentials alone name the account.
     */
    @POST("user/delete")
    Call<Envelope<Object>> deleteUser(
            @Query("user") int userUID,
            @Query("secret") String userSecret
    );

// Prices

    @GET("prices")
    Call<Envelope<Map<String, Float>>> getPrices();

// Data wrapper

    class Envelope<T> {
        /**
         * The tasks here treat 0 as success, log 1201 as data not found and 1104 as missing
         * rights, and handle every other value as a failure.
         */
        public int status;
        public String message;
        /**
         * The payload typed by T. The tasks here read it only after status equals 0.
         */
        public T data;
    }

// Other

    /** The API's base URL: the system property "api.baseUrl" when set (tests, tries), else the app's own host. */
    static String baseUrl() {
        // Java evaluates the default argument before getProperty runs, so concat is called even
        // when the property is set. A set property replaces the whole default.
        return System.getProperty("api.baseUrl", StringUtils.concat(
            "https://",
            "",
            "api.music-drills.example/v3/"));
    }
}
