/* Shared script of the jQuery-based TransCheck reports: each table.display gets two buttons,
   one showing all its rows, one only the rows with highlighted text. */
function makeCheckTableFilterButtons()
{
  $('table.display').each(function ()
  {
    var table = $(this);
    var all = $('<button type="button">Show all rows</button>').click(function () { table.find('tbody tr').show(); });
    var hilite = $('<button type="button">Only highlighted rows</button>').click(function ()
    {
      table.find('tbody tr').each(function () { $(this).toggle($(this).find('.hilite').length > 0); });
    });
    $('<div class="filterButtons"></div>').append(all, hilite).insertBefore(table);
  });
}
