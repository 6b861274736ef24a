/*
 * Speaks stop and departure information through Android TextToSpeech. init creates the single
 * instance, whose engine starts asynchronously; onInit later sets ready, and speak drops text
 * until then. The announce methods build one sentence string and hand it to speak. The static
 * helpers turn distances, minute counts and numbers into Polish words when the device language is
 * Polish. shutdown releases the engine, after which init builds a new instance.
 */
package app.mybus.ui;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.melvadex.mybus.BusStop;
import com.melvadex.mybus.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SpeechAnnouncer implements TextToSpeech.OnInitListener{
    private static SpeechAnnouncer instance;
    private TextToSpeech tts;
    private boolean ready = false;    
    private boolean initDone = false;
    /**
     * Used for string resources and the failure toast.
     */
    private Context context;
    private SpeechAnnouncer(Context context) {
    	this.context = context;
        // Passes this as the listener, so the engine reports later through onInit; ready stays
        // false meanwhile.
        tts = new TextToSpeech(context, this);
    }
    
    /**
     * For Polish only: the text is upper-cased first so abbreviations match in any case, each
     * abbreviation becomes a word plus a space, and double quotes are removed, so "ul. Długa"
     * becomes "ULICA  DŁUGA". Other languages get the text back unchanged, not upper-cased.
     */
    private String expandAbbreviations(String text) {
    	if (!Locale.getDefault().getLanguage().equals("pl")) {
    		return text;
    	}
    	String enhanctext = text.toUpperCase(Locale.getDefault());
    	enhanctext = enhanctext.replace("AL.", "ALEJA ");
    	enhanctext = enhanctext.replace("CM.", "CMENTARZ ");
    	enhanctext = enhanctext.replace("KIER.", "KIERUNEK ");
    	enhanctext = enhanctext.replace("KRZY.", "KRZYŻÓWKA ");
    	enhanctext = enhanctext.replace("NŻ.", "NA ŻĄDANIE ");
    	enhanctext = enhanctext.replace("OS.", "OSIEDLE ");
    	enhanctext = enhanctext.replace("SKRZ.", "SKRZYŻOWANIE ");
    	enhanctext = enhanctext.replace("UL.", "ULICA ");
    	enhanctext = enhanctext.replace("\"", "");
    	return enhanctext;
    }

    /**
     * Null until init has run.
     */
    public static SpeechAnnouncer getInstance() { 
        return instance;
    }
    
    /**
     * Creates the instance once, and again after shutdown; other calls ignore their context.
     */
    public static void init(Context context){
    	if (instance == null || instance.tts == null) {
    		instance = new SpeechAnnouncer(context);
    	}
    }
    
    /**
     * Picks the Polish plural for metres from the last digit, with endings 12 to 14 handled
     * separately: 1 gives "1 metr", 23 gives "23 metry", 25 and 112 give "metrów". Other languages
     * get an empty unit, for example "25 ".
     */
    public static String formatMeters(int distance) {
    	String unit = ""; 
		if (Locale.getDefault().getLanguage().equals("pl")) {		
			if (distance == 1){
				unit = "metr";
			}
			else if (distance % 100 == 12 || distance % 100 == 13 || distance % 100 == 14 ){
				unit = "metrów";
			}
			else {
				String distStr = Integer.toString(distance);
				if (distStr.length() != 0) {
					char lastChar = distStr.charAt(distStr.length() - 1);
					if (lastChar == '2' || lastChar == '3' || lastChar == '4') {
						unit = "metry";
					} else {
						unit = "metrów";
					}
				}
			}
		}
		return Integer.toString(distance) + " " + unit;
    }
    
    public static String formatMinutes(String text) {
    	// Upper-cases, then strips every space and MIN, so "5 min" becomes "5"; outside Polish
    	// that bare text is returned.
    	String timeNew = text.toUpperCase(Locale.getDefault()).replace(" ", "").replace("MIN", "");
    	if (Locale.getDefault().getLanguage().equals("pl")) {
			if (timeNew.equals("<1")) {
	    		return "za mniej niż minutę";
	    	}
			
			if (timeNew.equals("1")) {
	    		return "za minutę";
	    	}
			
			// Numbers 12 to 14 get fixed phrases because their last digit would otherwise choose
			// the minuty form.
			if (timeNew.equals("12")) {
	    		return "za dwanaście minut";
	    	}
			
			if (timeNew.equals("13")) {
	    		return "za trzynaście minut";
	    	}
			
			if (timeNew.equals("14")) {
	    		return "za czternaście minut";
	    	}
			
			// Any other remainder must be a whole number or parseInt throws NumberFormatException.
			// Example "22 min": "22" ends in 2, giving "za  dwadzieścia dwie  minuty", with the
			// extra spaces the word builder leaves.
			int minutes = Integer.parseInt(timeNew);
			char lastChar = timeNew.charAt(timeNew.length() - 1);
			if (lastChar== '2' || lastChar == '3'|| lastChar == '4') {
				return "za " + numberToPolishWords(minutes) + " minuty";
			} else {
				return "za " + numberToPolishWords(minutes) + " minut";
			} 
    	}
    	return timeNew;
    }

    /**
     * Builds the words right to left, one decimal digit per pass, with grouptype tracking the
     * place within each three-digit group and tripletNumber choosing the scale word. The result
     * keeps leading and trailing spaces; 0 gives "zero" and negatives get "minus" in front.
     * Example 115: the 5 together with the 1 before it gives " piętnaście", then the 1 gives "
     * sto", so the result is " sto piętnaście ".
     */
    public static String numberToPolishWords(int number) {
        String units[] = { "", " jeden", " dwie", " trzy", " cztery",
                    " pięć", " sześć", " siedem", " osiem",
                    " dziewięć" };

        String dozensUnder20[] = { "dziesięć",
                    " jedenaście", " dwanaście", " trzynaście", " czternaście",
                    " piętnaście", " szesnaście", " siedemnaście",
                    " osiemnaście", " dziewiętnaście" };
        
        String dozens[] = { "", " dziesięć",
                    " dwadzieścia", " trzydzieści", " czterdzieści",
                    " pięćdziesiąt", " sześćdziesiąt", " siedemdziesiąt",
                    " osiemdziesiąt", " dziewięćdziesiąt" };

        String hundreds[] = { "", " sto",
                    " dwieście", " trzysta", " czterysta",
                    " pięćset", " sześćset", " siedemset",
                    " osiemset", " dziewięćset" };
        
        String dozensL[] = { "", " tysięcy",
                    " milionów", " miliardów", " bilionów",
                    " biliardów"};

        int grouptype = 0;
        boolean isNegative = false;
        if (number < 0){
            number = - number;
            isNegative = true;
        }
        String returnValue = number == 0 ? "zero" : " ";
        // grouptype: 0 = units, 1 = tens, 2 = hundreds within the current three-digit group
        int tripletNumber = 0;
        while (number > 0) {
            int digit = number % 10;
            number /= 10;
            // Adds the scale word when this digit or either of the two above it is not zero, so an
            // all-zero group such as the middle one of 1000000 gets none.
            if (grouptype == 0 && (number % 100 != 0 || digit != 0)) {
                returnValue = dozensL[tripletNumber] + returnValue;
            }
            
            if (grouptype == 0 && number % 10 != 1) {
                returnValue = units[digit] + returnValue;
            }
            
            if (grouptype == 0 && number % 10 == 1) {
                // 10-19: the tens digit is consumed together with the units digit
                returnValue = dozensUnder20[digit] + returnValue;
                number /= 10;
                grouptype += 2;
                continue;
            }
            
            if (grouptype == 1) {
                returnValue = dozens[digit] + returnValue;
            }
            
            if (grouptype == 2) {
                returnValue = hundreds[digit] + returnValue;
                tripletNumber++;
                grouptype = -1;
            }
            grouptype++;
        }
        
        if (isNegative) {
        	returnValue = "minus" + returnValue;
        }

        return returnValue;
    }
    

	/**
	 * The shut-down object stays silent (not ready, no engine) until init replaces it.
	 */
	public void shutdown () {
    	if (tts != null) {
    		tts.stop();
    		tts.shutdown();
    	}
    	tts = null;
    	ready = false;
    	
    }
    
    public boolean isReady() {    	
    	return ready;    	
    } 

    /**
     * True only once the engine has answered and could not be set up, so a caller does not report
     * a failure while the engine is still starting.
     */
    public boolean isFailed() {
    	return initDone && !ready;
    }

    public void speak(String text, boolean now) {
        if (ready) {        	
        	// With now set, queued speech is dropped;
        	// otherwise the text waits its turn. Text passed before ready is dropped silently.
        	tts.speak(text,now?TextToSpeech.QUEUE_FLUSH:TextToSpeech.QUEUE_ADD,null);  
        }     
    }
    
    /**
     * Each element must be a Departure. The sentence starts with the next-departures text, and an
     * empty list adds the no-departure text instead of entries. Each entry gives the route word,
     * line name, expanded direction and time; a time containing MIN goes through formatMinutes,
     * and any other is read as a clock time after "o".
     */
    public void announceDepartures(List departures, boolean now) {
    	
    	String tekst = context.getResources().getString(R.string.next_departures) +" : ";
    	if (departures.size() == 0) {
			tekst = tekst + context.getResources().getString(R.string.no_departure_today) + " . ";
		}
    	
		for (int i = 0; i < departures.size(); i++) {
			String lineName = ((Departure) departures.get(i)) .getLineName();
			String directionText = expandAbbreviations(((Departure) departures.get(i)).getDirection());
			String timeText = ((Departure) departures.get(i)).getTimeText();
			String timeToSpeak = "";
			if (timeText.toUpperCase(Locale.getDefault()).contains("MIN")){
				timeToSpeak = formatMinutes(timeText);
			} else {
				timeToSpeak = "o " + timeText;
			}
			tekst = tekst + context.getResources().getString(R.string.route) + " "+ lineName + " , " + directionText + " , " + timeToSpeak	+ " . ";
		}
    	
    	speak(tekst, now);
    }
    
    public void announceLines(BusStop stop, boolean now) {
    	
    	String tekst = "";
    	// Each route string must be non-null; only this first list has its commas followed by a
    	// space.
    	if (stop.getRoutesA().length() > 0) {
			tekst = "Kursują linie autobusowe: " + stop.getRoutesA().replace(",", ", ") + " . ";
		}

		if (stop.getRoutesR().length() > 0) {
			tekst = tekst + "Kursują linie trolejbusowe: " + stop.getRoutesR()	+ " . ";
		}

		if (stop.getRoutesT().length() > 0) {
			tekst = tekst + "Kursują linie tramwajowe: " + stop.getRoutesT() + " . ";
		}
    	
    	speak(tekst, now);
    }
    
    public void announceTime(boolean now) {
    	
    	// Current time in 24-hour HH:mm form.
    	SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
		String timeText = format.format(new Date());    	
		String tekst = "Jest godzina " + timeText + " . ";			
    	speak(tekst, now);
    }
    
    public void announceSilence() {    	
    	// Empty text with flush stops whatever is queued or playing, but only once ready.
    	speak("", true);    	
    }
    
    @Override
    public void onInit(int status) {    	
        // Set on every outcome, success or not.
        initDone = true;
        if (status == TextToSpeech.SUCCESS) {        	
           try {       
        	  Locale loc = Locale.getDefault();
              // Uses the device's default language; ready only when the engine has data for it and
              // supports it. An exception here leaves ready false.
              int res = tts.setLanguage(loc);            
              ready =  !(res == TextToSpeech.LANG_MISSING_DATA ||
                   res == TextToSpeech.LANG_NOT_SUPPORTED);            
           } catch (Exception e) {
           	   e.printStackTrace();
           }
        }
        if (!ready) {
            // Shown on any failed start, including an unsupported language.
            Toast.makeText(context, R.string.tts_cant_create, Toast.LENGTH_SHORT).show();
        }
    }
}
