/*
 * Carries one drill result: its section, custom program uid, drill name, score, stars and a
 * datetime, all set by the constructor. It is Serializable, so instances can go through Java
 * serialization.
 */
package com.zalberio.completetrainerapps.api.data;

import java.io.Serializable;

public class UserScoreEvent implements Serializable {
    public String section;
    public String customProgramUid;
    public String drill;
    public int score;
    public int stars;
    public long datetime;

    public UserScoreEvent(String section, String customProgramUid, String drill, int score, int stars, long datetime) {
        this.section = section;
        this.customProgramUid = customProgramUid;
        this.drill = drill;
        this.score = score;
        this.stars = stars;
        this.datetime = datetime;
    }

}
