/*
 * Imports receipt lines pasted into a text box into the receipt database. The import button counts
 * existing receipts through ReceiptDao and may ask whether to clear them. It then sets
 * remainingCount, which caps an import at 100 entries including any kept ones. importEntries
 * parses each line for date, time, optional start time and price, inserts the valid ones, and
 * refreshes the ReceiptFragment page of the ViewPager. A receiver, registered with the view and
 * unregistered in onDestroyView, fills the box from a 'com.renrerex.create' broadcast.
 */
package com.renrerex.print.ui.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.PagerAdapter;

import com.renrerex.print.R;

import java.util.Calendar;
import java.util.Objects;

public class ImportFragment extends Fragment {
    /**
     * Created anew on each import click; importEntries uses it, so it must run only after that
     * click has set it.
     */
    ReceiptDao dao;
    EditText inputBox;
    private View inflatedView;
    private CreateResultReceiver resultReceiver;
    /**
     * Inserts left for the current import; importEntries decrements it per insert and stops when
     * it reaches zero.
     */
    private int remainingCount;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        inflatedView = layoutInflater.inflate(R.layout.am, viewGroup, false);
        inputBox = inflatedView.findViewById(R.id.du);
        Button importBtn = inflatedView.findViewById(R.id.c0);
        Button clearBtn = inflatedView.findViewById(R.id.bz);
        Button createBtn = inflatedView.findViewById(R.id.by);
        // Starts disabled; ImportInputWatcher is handed this button and governs it as the text
        // changes.
        importBtn.setEnabled(false);

        importBtn.setOnClickListener(v -> {
            dao = new ReceiptDao(ImportFragment.this.getActivity());
            // Only the row count is needed, so the cursor is closed straight away.
            Cursor cursor = dao.queryReceipts(true);
            int existingCount = cursor.getCount();
            cursor.close();
            // Budget used when the list is empty or the user clears it; the No branch below
            // overrides it before importing.
            remainingCount = 100;
            if (existingCount == 0) {
                importEntries();
                importBtn.setEnabled(false);
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle("清空列表")
                        .setMessage("是否清空列表已有内容？")
                        .setPositiveButton("是", (dialog, which) -> {
                            dao.deleteAll();
                            importEntries();
                            importBtn.setEnabled(false);
                        })
                        .setNegativeButton("否", (dialog, which) -> {
                            // Kept entries count against the limit, so 30 existing leaves 70. With
                            // 120 existing the budget is -20, and the first valid line hits the
                            // break, so nothing is imported.
                            remainingCount = 100 - existingCount;
                            importEntries();
                            importBtn.setEnabled(false);
                        })
                        .create()
                        .show();
            }
        });

        clearBtn.setOnClickListener(v -> inputBox.setText(""));

        createBtn.setOnClickListener(new OpenCreateClickListener(this));

        inputBox.addTextChangedListener(new ImportInputWatcher(this, importBtn));

        // Registered on each onCreateView and unregistered in onDestroyView, so each view holds
        // one registration.
        resultReceiver = new CreateResultReceiver(this, null);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renrerex.create");
        // From Android 13 a runtime receiver must declare its export flag; not exported keeps
        // other apps' broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireContext().registerReceiver(resultReceiver, filter);
        }

        return inflatedView;
    }

    private void importEntries() {
        // 获取列表页面
        ViewPager viewPager = getActivity().findViewById(R.id.n1);
        PagerAdapter adapter = viewPager.getAdapter();
        Objects.requireNonNull(adapter);
        // instantiateItem returns the page at position 2, which is cast to ReceiptFragment so its
        // list can be refreshed after the import.
        ReceiptFragment receiptFragment = (ReceiptFragment) adapter.instantiateItem(viewPager, 2);

        int importedCount = 0;
        // Today's date is the default for lines that carry no date of their own.
        Calendar calendar = Calendar.getInstance();

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Both 点 and the full-width colon become time separators, so '12点30' parses like '12:30'.
        String text = inputBox.getText().toString().replaceAll("[点：]", ":");
        // A CRLF ending yields an empty string between the two breaks; it has no colon and is
        // skipped.
        String[] lines = text.split("[\\r\\n]");

        for (String line : lines) {
            try {
                // 查找时间中的冒号
                int pos1 = line.indexOf(':');                           // 第一次搜索时间右冒号位置
                if (pos1 != -1) {

                    // pos2 marks the last colon used. The decimal point is searched only from
                    // there, so dots in a date before the time are ignored and later become
                    // separators.
                    int pos2 = line.indexOf(':', pos1 + 1);             // 如果有第二个冒号，使用第二个冒号的位置
                    if (pos2 == -1) {
                        pos2 = pos1;
                    }

                    int lineLength = line.length();
                    // At least three characters must follow that colon, as in '12:30 8'.
                    if (lineLength >= pos2 + 4) {

                        // 查找小数部分
                        int dotIndex = line.indexOf(".", pos2);
                        String decimalPart = "";
                        // Only one digit after the dot is kept, so '25.50' gives '.5' and '25.x'
                        // keeps no decimal. In both cases the line is cut at the dot.
                        if (dotIndex != -1 && lineLength > dotIndex + 1) {
                            decimalPart = line.substring(dotIndex, dotIndex + 2);
                            if (!decimalPart.matches("\\.\\d")) {
                                decimalPart = "";
                            }
                            line = line.substring(0, dotIndex);
                        }

                        // 无用字符替换为空格后找到所有单词
                        line = line.replaceAll("\\D+", " ")
                                .trim();
                        // For example, '6/12 12:30 25' becomes the groups 6, 12, 12, 30, 25. A
                        // line without digits trims to empty and splits into one empty group,
                        // which fails the next test.
                        String[] parts = line.split(" ");
                        int maxIndex = parts.length - 1;                        // 最后一个元素的索引值

                        // At least hour, minute and price groups are needed.
                        if (maxIndex >= 2) {
                            float price = Float.parseFloat(parts[maxIndex] + decimalPart);

                            // 过滤小于 5元 和大于 9999.9元 的
                            if (!(price < 5) && !(price > 9999.9f)) {

                                // 255 marks no start time, the same value PrintFragment stores
                                // when its custom time is off.
                                int startHour = 255, startMinute = 255;
                                int index = maxIndex - 1;

                                // 如果有两个冒号，尝试读取第二个时分
                                if (pos1 != pos2 && index >= 3) {
                                    startMinute = Integer.parseInt(parts[index]);
                                    startHour = Integer.parseInt(parts[--index]);
                                    // An impossible start time falls back to 255 but does not
                                    // reject the line.
                                    if (startMinute > 59 || startHour > 23) {
                                        startHour = 255;
                                        startMinute = 255;
                                    }
                                    index--;
                                }

                                // 提取分钟
                                int minute = Integer.parseInt(parts[index]);
                                if (minute <= 59) {
                                    // 提取小时
                                    int hour = Integer.parseInt(parts[--index]);
                                    if (hour <= 23) {

                                        // 尝试提取日期
                                        // A line's own date replaces the one in use only once it has
                                        // passed every check, so a skipped line leaves no rejected date.
                                        int lineYear = year, lineMonth = month, lineDay = day;
                                        // Groups left of the hour are read right to left as day,
                                        // month, then year.
                                        if (index > 0) {
                                            lineDay = Integer.parseInt(parts[--index]);
                                            // A bad day or month skips the line.
                                            if (lineDay < 1 || lineDay > 31)
                                                continue;

                                            if (index > 0) {
                                                lineMonth = Integer.parseInt(parts[--index]);
                                                if (lineMonth < 1 || lineMonth > 12)
                                                    continue;

                                                if (index > 0) {
                                                    // Only the last two digits count, so 2023 and 23
                                                    // both give 2023.
                                                    lineYear = Integer.parseInt(parts[--index]) % 100 + 2000;
                                                }

                                            }
                                            // Month lengths are checked only when a line gives its
                                            // own day. February is treated as leap whenever the
                                            // year is divisible by 4.
                                            if (lineMonth == 4 || lineMonth == 6 || lineMonth == 9 || lineMonth == 11) {
                                                if (lineDay > 30)
                                                    continue;
                                            } else if (lineMonth == 2) {
                                                if (lineYear % 4 == 0) {
                                                    if (lineDay > 29)
                                                        continue;
                                                } else {
                                                    if (lineDay > 28)
                                                        continue;
                                                }
                                            }

                                        }
                                        // An accepted line's date becomes the default for the
                                        // following lines that give only a time.
                                        year = lineYear;
                                        month = lineMonth;
                                        day = lineDay;

                                        // Once the budget is spent the loop ends, and the
                                        // remaining lines are not read.
                                        if (remainingCount > 0) {
                                            // 成功解析到所有字段，插入数据库
                                            dao.insertReceipt(year, month, day, hour, minute, price, startHour, startMinute);
                                            remainingCount--;
                                            importedCount++;
                                        } else {
                                            break;
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            } catch (NumberFormatException e) {
                // A digit group too long for an int is no date or time: the line is skipped.
            }
        }

        // 提示导入结果
        Toast.makeText(getActivity(), "导入" + importedCount + "条", Toast.LENGTH_SHORT).show();

        // 刷新列表
        receiptFragment.refreshList();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onCreateView so the receiver does not outlive the view.
        requireContext().unregisterReceiver(resultReceiver);
    }
}
