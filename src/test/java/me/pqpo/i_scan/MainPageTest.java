package me.pqpo.i_scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import me.pqpo.i_scan.DB.ReceiverTableDAO;

import org.junit.Test;

public class MainPageTest extends AppTest {

    @Test
    public void mainPageShowsTabsCodeAndLoadsReceivers() throws Exception {
        TabMainPage main = login(3, "z9001");
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("上傳文件", tabs.getTabAt(0).getText());
        assertEquals("上傳紀錄", tabs.getTabAt(1).getText());
        assertEquals("接收文件", tabs.getTabAt(2).getText());
        assertEquals("S04", ((TextView) main.findViewById(R.id.text_view_code)).getText().toString());
        ReceiverTableDAO receivers = new ReceiverTableDAO(main);
        waitFor(() -> receivers.getAll().size() == 2);
    }
}
