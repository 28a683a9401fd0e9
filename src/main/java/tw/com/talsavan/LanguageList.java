/*
 * Shows the language names from main's culture info as an implicit list. Each list position maps
 * to the entry at the same index in getListNum, so the two arrays must be parallel. Choosing an
 * item passes that language number to main.ChangeLanguage.
 */
package tw.com.talsavan;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class LanguageList extends List implements CommandListener
{
  //   CLASS VARIABLE.
  private Main main = null;
  private int iIndex = 0;

  // CONSTRUCTOR

  public LanguageList(Main _main, String title)
  {
    super(title, List.IMPLICIT);
    this.main = _main;

    setCommandListener(this);

    String[] names = main.getCultureInfo().getListName();
    for (int i = 0; i < names.length; i++)
      append(names[i], null);

    names = null;
  }

  // MEMORY RECLAIM
  public void Destroy()
  {
    deleteAll();
    main = null;
  }

  // LOCAL METHOD
  public void reset()
  {
    // iIndex is 0, so this selects the first language.
    setSelectedIndex(iIndex, true);
  }

  public void setLanguage(int iLang)
  {
    int[] nums = main.getCultureInfo().getListNum();

    // If the number is not found, the selection stays as it was. If it occurs more than once, the
    // last match stays selected.
    for (int i = 0; i < nums.length; i++)
    {
      if (iLang == nums[i])
        setSelectedIndex(i, true);
    }
    nums = null;
  }

  public int getLanguage()
  {
    int[] nums = main.getCultureInfo().getListNum();

    // This needs a selected item. For example, selecting position 2 returns nums[2].
    return nums[getSelectedIndex()];
  }


  // EVENT HANDLER.
  public void commandAction(Command _cmd, Displayable _disp)
  {
    if (_cmd == main.cmdMainSelect ||
        _cmd == List.SELECT_COMMAND)
    {
      main.ChangeLanguage(this.getLanguage());
    }
    else if (_cmd == main.cmdMainCancel)
    {
      main.switchDisplayable(null, main.getViewer());
    }
  }

}
