package zalvirex.api;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import www.osfplinks.com.AppTestBase;
import www.osfplinks.com.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LinksTabTest extends AppTestBase {

    @Test
    public void smoke() {
        MainActivity a = startMain();
        RecyclerView rv = a.findViewById(R.id.rvlinks);
        waitFor("links", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 1);
        LinkAdapter ad = (LinkAdapter) rv.getAdapter();
        for (LinkItem i : ad.getItems()) System.out.println("ROW " + i.viewType + " " + i.id + " " + i.type + " " + i.title + " " + i.tapAction);
        for (java.util.Map<String,String> m : backend.received("mobile_json_latest.aspx")) System.out.println("REQ " + m);
        System.out.println("children " + rv.getChildCount() + " h=" + rv.getHeight());
    }
}
