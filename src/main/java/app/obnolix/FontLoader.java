/*
 * Turns a FontType into a Typeface by picking a file under the app's "fonts/" assets folder and
 * loading it through the held Context.
 */
package app.obnolix;

import android.content.Context;
import android.graphics.Typeface;

public class FontLoader {
	Context context;
	public FontLoader(Context c) {
		this.context = c;
	}
	
	public Typeface loadFont(FontType fontType)
		{
			// This is the fallback: any FontType with no case below, including one reaching the
			// empty default, keeps this path.
			String path="fonts/stamashkenazclm-webfont.ttf";
			switch (fontType)
			{
			case STAM_SFARD:
				path="fonts/stamsefaradclm-webfont.ttf";
				break;
			case SHMUEL_FONT:
				path="fonts/shmulikclm-webfont.ttf";
				break;
			case FRANK_FONT:
				path="fonts/frankruehlclm-medium-webfont.ttf";
				break;
			case AVIGAIL_FONT:
				path="fonts/AVIGAIL.ttf";
				break;
			case SHOFAR_FONT:
				path="fonts/shofarregular-webfont.ttf";
				break;
			case EUTEMIA_FONT:
				path="fonts/Eutemia.ttf";
				break;
			case DRAGON_FONT:
				path="fonts/dragon-webfont.ttf";
				break;
			case SHIFRA_FONT:
				path="fonts/Shifra.ttf";
				break;
			case ALEF_FONT:
				path="fonts/Alef-Regular.ttf";
				break;
			case BLACKCHNCERY_FONT:
				path="fonts/blackchancery.ttf";
				break;
			case SOFA_FONT:
				path="fonts/sofachrome_rg.ttf";
				break;
			case WONDERLAND_FONT:
				path="fonts/Beyond_Wonderland.ttf";
				break;
			case TRASHIM_FONT:
				path="fonts/trashimclm-bold-webfont.ttf";
				break;
			case NEW_AVIGAIL_FONT:
				path="fonts/NEW_AVIG.ttf";
				break;
			case SEGOE_FONT:
				path="fonts/segoe-mdl2-assets.ttf";
				break;
			default:
				break;
			}
			// Each call creates a new Typeface from the asset, with no caching, so repeated calls
			// for one type reread the file; context must be non-null here.
			return Typeface.createFromAsset(context.getAssets(), path);
		}
}
