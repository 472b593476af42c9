// Stand-in for the com.yazilimekibi.instalib SDK (and the network behind it): the home screen's
// counts, computed from the SDK's local store.
package com.yazilimekibi.instalib.database.models;

public class UserDashboardDetailView {
    private final int followerCount;
    private final int followingCount;
    private final int newFollowerCount;
    private final int lostFollowerCount;
    private final int blockFollowerCount;
    private final int closedAccountsCount;
    private final int followingFollowCount;
    private final int followingNotFollowCount;
    private final int followerNotFollow;
    private final int totalMediaCount;
    private final int totalLikeCount;
    private final int totalCommentCount;

    public UserDashboardDetailView(int followerCount, int followingCount, int newFollowerCount,
                                   int lostFollowerCount, int blockFollowerCount, int closedAccountsCount,
                                   int followingFollowCount, int followingNotFollowCount, int followerNotFollow,
                                   int totalMediaCount, int totalLikeCount, int totalCommentCount) {
        this.followerCount = followerCount;
        this.followingCount = followingCount;
        this.newFollowerCount = newFollowerCount;
        this.lostFollowerCount = lostFollowerCount;
        this.blockFollowerCount = blockFollowerCount;
        this.closedAccountsCount = closedAccountsCount;
        this.followingFollowCount = followingFollowCount;
        this.followingNotFollowCount = followingNotFollowCount;
        this.followerNotFollow = followerNotFollow;
        this.totalMediaCount = totalMediaCount;
        this.totalLikeCount = totalLikeCount;
        this.totalCommentCount = totalCommentCount;
    }

    public int getFollowerCount() { return followerCount; }
    public int getFollowingCount() { return followingCount; }
    public int getNewFollowerCount() { return newFollowerCount; }
    public int getLostFollowerCount() { return lostFollowerCount; }
    public int getBlockFollowerCount() { return blockFollowerCount; }
    public int getClosedAccountsCount() { return closedAccountsCount; }
    public int getFollowingFollowCount() { return followingFollowCount; }
    public int getFollowingNotFollowCount() { return followingNotFollowCount; }
    public int getFollowerNotFollow() { return followerNotFollow; }
    public int getTotalMediaCount() { return totalMediaCount; }
    public int getTotalLikeCount() { return totalLikeCount; }
    public int getTotalCommentCount() { return totalCommentCount; }
}
