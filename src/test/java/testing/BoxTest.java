package testing;

import com.evrodor.dingbox.DingBoxService;
import com.evrodor.dingbox.DingManager;
import com.evrodor.dingbox.dingbox.home.ui.HomeActivity;
import com.evrodor.dingbox.util.dingbox.UserInfoUtil;

/**
 * Base of the box module's tests. They begin behind the licence check (DingManager.init), which
 * stays in force: the test's own code stands in for what a passed init leaves, a box token that
 * the stand-in server issues for the user, cached where the module keeps it. From there the host's
 * hand-over, DingManager.startDingBox(userId), runs as the host calls it.
 */
public abstract class BoxTest extends AppTest {

    protected int userId;
    protected DingBoxService boxService;

    /** Signs a new user in behind the licence check and opens the box home as the host does. */
    protected HomeActivity enterBoxHome(String mobile) {
        userId = server.addUser(mobile, "e10adc3949ba59abbe56e057f20f883e");
        String token = server.grantBoxToken(userId);
        DingManager manager = DingManager.getInstance(app);
        UserInfoUtil.cacheId(String.valueOf(userId));
        UserInfoUtil.cacheToken(token);
        boxService = bindable(DingBoxService.class);
        manager.clearTask(true);
        manager.startDingBox(String.valueOf(userId));
        openNext(); // BoxRemindJumpActivity: binds DingBoxService, then opens the home
        return openNext();
    }
}
