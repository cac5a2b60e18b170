package eu.raldavio.climbingtrainingtimer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/** Shows the help of the screen named by the "ParentActivity" extra: 1 is the timed work/rest screen. */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        TextView tvHelp = (TextView) findViewById(R.id.textViewHelp);
        switch (getIntent().getIntExtra("ParentActivity", 0)) {
            case 1:
                tvHelp.setText(R.string.help_timed_work_rest);
                break;
            default:
                break;
        }
    }
}
