/**
 * Every public method is synchronized, so native calls on one instance never overlap.
 */
public class MultiSoundPlayer {

	/**
	 * Plays the sound file on the devices selected by deviceMask.
	 */
	private native int play_sound_multi(String fileName, int deviceMask);

	/** 
	 * Speaks the text stored in text on the devices selected by deviceMask.
	 */
	private native int speak_text_multi(String text, int deviceMask, int option);

	/**
	 * Builds a playback graph for the media contained in fileName.
	 * 
	 * @param fileName the media file name
	 * @return	a handle to the media. The handle is used to 
	 * access the media controls.
	 */
	private native int build_graph_for_file(String fileName, int deviceMask);

	/**
	 * Applies a control to the media identified by the handle returned
	 * from the call to build_graph_for_file()
	 */
	private native int media_control(int handle, int control, double f);

	/**
	 * Returns the number of audio devices. 
	 */
	private native int get_num_devices();

	/**
	 * Returns the duration of the media being controlled by
	 * handle.
	 */
	private native double get_duration(int handle);

	/**
	 * Returns the current playing position of the media being 
	 * controlled by handle.
	 */
	private native double get_current_position(int handle);

	/**
	 * Loads the native library
	 */
	static {
		// Runs once at class initialization; if the library cannot be loaded, no native method can
		// be used.
		System.loadLibrary("multi_snd_jni");
	}

	/**
	 * Only -1 is remapped; any other mask, negative or not, is passed on unchanged. Bit i selects
	 * device i, as the test code's 1<<i shows.
	 */
	public synchronized int SpeakText(String theText, int deviceMask, int option) {

		// a mask of -1 is mapped to the lower 16 device bits
		if(deviceMask == -1)
			deviceMask = 65535;
		return speak_text_multi(theText, deviceMask, option);
	}


	public synchronized int PlaySound(String theFile, int deviceMask) {
		// a mask of -1 is mapped to the lower 16 device bits
		if(deviceMask == -1)
			deviceMask = 65535;
		return play_sound_multi(theFile, deviceMask);
	}

	public synchronized int BuildGraphForFile(String theFile, int deviceMask) {
		// a mask of -1 is mapped to the lower 16 device bits
		if(deviceMask == -1)
			deviceMask = 65535;
		return build_graph_for_file(theFile, deviceMask);
	}

	public synchronized int MediaControl(int handle, int control, double f){
		return media_control(handle, control, f);
	}

	public synchronized double GetCurrentPosition(int handle){
		return get_current_position(handle);
	}


	public synchronized double GetDuration(int handle){
		return get_duration(handle);
	}

	public synchronized int NumDevices(){
		return get_num_devices();
	}

	/**
	 * Control codes for MediaControl. The test code passes 4 for SET_STOP_POSITION, 0.85 for
	 * SET_VOLUME, -1 for SET_PAN and 0 for the rest.
	 */
	public static final int MEDIA_CONTROL_PLAY = 0;
	public static final int MEDIA_CONTROL_STOP = 1;
	public static final int MEDIA_CONTROL_PAUSE = 2;
	public static final int MEDIA_CONTROL_SEEK = 3;
	public static final int MEDIA_CONTROL_SET_STOP_POSITION = 4;
	public static final int MEDIA_CONTROL_SKIP = 5;
	public static final int MEDIA_CONTROL_NULL = 6;
	public static final int MEDIA_CONTROL_SET_VOLUME = 7;
	public static final int MEDIA_CONTROL_SET_PAN = 8;

	/**
	 * Returned by MediaControl once a handle has no graph; the test loop stops on it.
	 */
	public static final int ERROR_GRAPH_NOT_FOUND = -2;

	/*
	* Test code.
	*/
	public static void main(String arg[]) throws Exception{
		MultiSoundPlayer tester = new MultiSoundPlayer();
		
		int numDevices = tester.NumDevices();
		System.out.println("Found "+Integer.toString(numDevices)+" wave devices.");

		String [] mp3s = {"mp3s\\15.artist.title.mp3",
			"mp3s\\17 - Her Majesty.mp3"};

		System.out.println("Initializing library");
		// Runs with handle -1 before any graph is built; the printed message marks it as
		// initialization.
		tester.MediaControl(-1, MEDIA_CONTROL_PLAY, 0);
	
		System.out.println("");
		for(int i=0; i < numDevices; ++i){

			System.out.println("Playing to device "+Integer.toString(i));
			int handle = tester.BuildGraphForFile(mp3s[0], 1<<i);
			if(handle < 0){
				System.out.println("Failed to build mp3 graph");
			}

			tester.MediaControl(handle, MEDIA_CONTROL_SET_STOP_POSITION, 4);
			tester.MediaControl(handle, MEDIA_CONTROL_PLAY, 0);
			Thread.sleep(1000);

			tester.MediaControl(handle, MEDIA_CONTROL_SET_VOLUME, 0.85);
	
			Thread.sleep(1000);

			tester.MediaControl(handle, MEDIA_CONTROL_SET_PAN, -1);

			double duration = tester.GetDuration(handle);
			System.out.println("Duration is " +Double.toString(duration));


			double position;
			// Polls once a second with MEDIA_CONTROL_NULL; the loop ends only when the graph for
			// the handle is no longer found, so it never ends if that code never comes back.
			while(tester.MediaControl(handle, MEDIA_CONTROL_NULL, 0) != ERROR_GRAPH_NOT_FOUND){
				Thread.sleep(1000);
				position = tester.GetCurrentPosition(handle);
				System.out.println("Current position is " +Double.toString(position));
			}
		}

		System.out.println("Press a key...\n");
		System.in.read();
	}
}
