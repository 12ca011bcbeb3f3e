/* Locator: the elements whose id is value; element is the one at index. */
var seeAll = doc.getElementsByTagName('*');
var seeList = [];
for (var seeI = 0; seeI < seeAll.length; seeI++) { if (seeAll[seeI].id === value) { seeList.push(seeAll[seeI]); } }
seePick(seeList);
