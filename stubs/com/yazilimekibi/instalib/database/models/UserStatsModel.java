// Stand-in for the com.yazilimekibi.instalib SDK (and the network behind it): one day's counts of
// an account, kept in the SDK's local store for the insights charts.
package com.yazilimekibi.instalib.database.models;

import java.util.Date;

public class UserStatsModel {
    private Long userId;
    private Long dateId;
    private Date logDate;
    private Integer followers;
    private Integer followings;
    private Integer gainedFollowers;
    private Integer lostFollowers;
    private Integer blockingMeFollowers;
    private Integer totalComments;
    private Integer totalLikes;
    private Integer totalPosts;

    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public Long getDateId() { return dateId; }
    public void setDateId(Long dateId) { this.dateId = dateId; }
    public Date getLogDate() { return logDate; }
    public void setLogDate(Date logDate) { this.logDate = logDate; }
    public Integer getFollowers() { return followers; }
    public void setFollowers(Integer followers) { this.followers = followers; }
    public void setFollowings(Integer followings) { this.followings = followings; }
    public Integer getGainedFollowers() { return gainedFollowers; }
    public void setGainedFollowers(Integer gainedFollowers) { this.gainedFollowers = gainedFollowers; }
    public Integer getLostFollowers() { return lostFollowers; }
    public void setLostFollowers(Integer lostFollowers) { this.lostFollowers = lostFollowers; }
    public void setBlockingMeFollowers(Integer blockingMeFollowers) { this.blockingMeFollowers = blockingMeFollowers; }
    public void setTotalComments(Integer totalComments) { this.totalComments = totalComments; }
    public Integer getTotalLikes() { return totalLikes; }
    public void setTotalLikes(Integer totalLikes) { this.totalLikes = totalLikes; }
    public void setTotalPosts(Integer totalPosts) { this.totalPosts = totalPosts; }
}
