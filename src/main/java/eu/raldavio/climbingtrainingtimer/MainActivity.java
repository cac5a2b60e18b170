package eu.raldavio.climbingtrainingtimer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/** The launcher and the parent of the timer screens. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    /** Opens the timer screen of the clicked button */
    public void onClick(View targetView) {
        switch (targetView.getId()) {
            case R.id.buttonTimedWorkRest:
                startActivity(new Intent(this, TimedWorkRestActivity.class));
                break;
            default:
                break;
        }
    }
}
