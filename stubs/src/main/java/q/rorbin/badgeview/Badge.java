// Stand-in for q.rorbin.badgeview.Badge (not served): the badge that QBadgeView binds to a view.
package q.rorbin.badgeview;

public interface Badge {
    Badge setBadgeNumber(int number);

    Badge setBadgeGravity(int gravity);

    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);
}
