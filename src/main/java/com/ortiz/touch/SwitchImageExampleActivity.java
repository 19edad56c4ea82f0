/*
 * Shows one of four drawables in a touch image view and advances to the next one, wrapping around,
 * each time the image is clicked.
 */
package com.ortiz.touch;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class SwitchImageExampleActivity extends Activity 
{

	private static int[] images = {R.drawable.nature_1, R.drawable.nature_2, R.drawable.nature_3, R.drawable.nature_4};
	
	private TouchImageView image;
	int index;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_image_example);
        image = (TouchImageView) findViewById(R.id.img);
        index = 0;
        setCurrentImage();
        image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setCurrentImage();
			}
		});
    }
	
	private void setCurrentImage()
	{
		image.setImageResource(images[index]);
		// Pre-increments and then wraps, so after the last image is shown (index 3) index becomes
		// 4 % 4 = 0.
		index = ++index % images.length;
	}
}
